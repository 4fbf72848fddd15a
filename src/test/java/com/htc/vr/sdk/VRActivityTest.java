package com.htc.vr.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.htc.vr.R;
import com.htc.vr.sdk.wvrvrplatform.WvrVRPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import stubs.ShadowRenderBase;
import stubs.ShadowVRPlatform;
import stubs.VRServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class VRActivityTest {
    @Test
    public void startRegistersWithTheRuntimeAndRendersUntilQuit() throws Exception {
        VRHarness vr = new VRHarness().launch();
        VRServiceStandIn.Api1 service = vr.standIns.vrService.api1;

        assertNotNull(service.client);
        assertTrue(service.started);
        assertEquals("3.1.94", service.clientInfo.getString("buildVersion"));
        // Only the verification event has arrived at this point; nativeReady needs the platform's
        // client-ready trigger, as in nativeReadyReachesTheActivity.
        assertEquals(Arrays.asList("verified(false)"), vr.events);
        assertTrue(vr.vr.mVRPlatform instanceof WvrVRPlatform);
        // onCreate, queued before the platform existed, was replayed on it: native got the platform
        assertSame(vr.vr.mVRPlatform, ShadowVRPlatform.platform);

        assertTrue(vr.startRendering());
        // Three seconds of looper time pass with no quit request, so the render loop must still
        // run and the activity must not be finishing.
        vr.idle(3000);
        assertTrue(ShadowRenderBase.isRunning());
        assertFalse(vr.activity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheRuntime() throws Exception {
        VRHarness vr = new VRHarness().launch();
        VRServiceStandIn.Api1 service = vr.standIns.vrService.api1;
        vr.startRendering();
        assertTrue(service.focused);

        // Pausing takes focus from the runtime and resuming gives it back; stop after a pause then
        // marks the client suspended.
        vr.controller.pause();
        assertFalse(service.focused);
        vr.controller.resume();
        assertTrue(service.focused);
        vr.controller.pause().stop();
        assertTrue(service.suspended);
        vr.controller.destroy();
        // Idling runs any work destroy left on the main looper before the checks that the runtime
        // stopped and dropped the client, the render loop ended and a service connection was
        // unbound.
        vr.idle(100);

        assertTrue(service.stopped);
        assertNull(service.client);
        assertFalse(ShadowRenderBase.isRunning());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void runtimeRequestClosesTheActivity() throws Exception {
        VRHarness vr = new VRHarness().launch();
        // The runtime asks through the client binder it was given; the finish is checked after the
        // main looper has run 50 ms.
        vr.standIns.vrService.api1.client.finishActivity();
        vr.idle(50);
        assertTrue(vr.activity.isFinishing());
    }

    @Test
    public void unsupportedApiShowsTheErrorAndFinishes() {
        VRHarness vr = new VRHarness();
        // The service offers API levels 2 to 3, so the activity's Api1 is refused; this has to be
        // set before launch.
        vr.standIns.vrService.minApi = 2;
        vr.standIns.vrService.maxApi = 3;
        vr.launch();

        TextView left = vr.activity.findViewById(R.id.left);
        assertTrue(left.getText().toString().contains("Api1 is not supported"));
        assertNull(vr.standIns.vrService.api1.client);
        // The error stays on screen at first: the activity is still open right after launch and
        // finishing after a further 5000 ms of looper time.
        assertFalse(vr.activity.isFinishing());
        vr.idle(5000);
        assertTrue(vr.activity.isFinishing());
    }

    @Test
    public void configurationComesFromTheRuntime() throws Exception {
        VRHarness vr = new VRHarness();
        vr.standIns.vrService.api1.config.putString("fadeout_duration", "300");
        vr.launch();
        assertEquals("300", vr.vr.getConfigData("fadeout_duration"));

        Bundle changed = new Bundle();
        changed.putString("battery_indicator", "{\"show\":1}");
        vr.standIns.vrService.api1.client.notifyConfigChanged(changed);
        vr.idle(50);
        assertTrue(vr.events.toString(), vr.events.contains("configChanged(battery_indicator)"));
        // The connector's static field holds the very bundle the runtime sent, not a copy of it.
        assertSame(changed, VRBaseServiceConnector.mBundle);
    }

    @Test
    public void nativeReadyReachesTheActivity() throws Exception {
        VRHarness vr = new VRHarness().launch();
        vr.startRendering();
        ShadowVRPlatform.platform.triggerClientReady();
        vr.idle(50);
        assertEquals(Arrays.asList("verified(false)", "nativeReady"), vr.events);
    }

    @Test
    public void volumeUpRaisesMusicAndTellsTheRuntime() {
        VRHarness vr = new VRHarness().launch();
        AudioManager audio = (AudioManager) vr.activity.getSystemService(Context.AUDIO_SERVICE);
        // Setting a known level first gives the key press room to raise it by one.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        vr.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        vr.idle(50);

        assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The volume notice is expected as the last broadcast sent, carrying the stream type and
        // its new level.
        Intent volume = sent.get(sent.size() - 1);
        assertEquals("com.htc.vr.core.server.notification.service.receiver", volume.getAction());
        assertEquals(AudioManager.STREAM_MUSIC, volume.getIntExtra("volume_type", -1));
        assertEquals(before + 1, volume.getIntExtra("volume_value", -1));

        // a volume key press is the VR client's; any other key goes on to the activity's handling
        assertTrue(vr.vr.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE)));
        assertFalse(vr.vr.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void startActivityWaitsForTheFadeOut() {
        VRHarness vr = new VRHarness().launch();
        // With a 400 ms start-activity fade-out, the runnable must not have run at 300 ms and must
        // have run by 450 ms.
        VRPlatform.setFadeOutDuration(VRPlatform.FADEOUT_TYPE_STARTACTIVITY, 400);
        boolean[] ran = new boolean[1];

        vr.vr.doVRStartActivity(() -> ran[0] = true);
        vr.idle(300);
        assertFalse(ran[0]);
        vr.idle(150);
        assertTrue(ran[0]);
    }
}
