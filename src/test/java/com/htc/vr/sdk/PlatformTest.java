package com.htc.vr.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.htc.vr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.CompositorManagerStandIn;
import stubs.ShadowRenderBase;
import stubs.ShadowVRDispVsync;
import stubs.ShadowVRPlatform;
import stubs.ShadowVrModeActivity;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    @Test
    public void surfaceFocusAndMemorySignalsReachNative() throws Exception {
        VRHarness vr = new VRHarness().launch();
        // startRendering must report success; the resize the shadow records is 2560 by 1440.
        assertTrue(vr.startRendering());
        assertTrue(ShadowRenderBase.calls.contains("onNativeResize(2560,1440)"));
        assertTrue(ShadowRenderBase.calls.contains("nativeSurfaceChanged"));
        assertTrue(ShadowRenderBase.calls.contains("nativeResyncWindow"));
        // The activity's onLowMemory is forwarded as nativeLowMemory.
        vr.activity.onLowMemory();
        assertTrue(ShadowRenderBase.calls.contains("nativeLowMemory"));

        SurfaceView surface = VRHarness.findSurfaceView(vr.activity.getWindow().getDecorView());
        // Calls every registered holder callback, as the system would when the surface goes away.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
        }
        assertTrue(ShadowRenderBase.calls.contains("nativeSurfaceDestroyed"));
        // Losing the surface alone leaves the render loop running; only the destroy below stops
        // it.
        assertTrue(ShadowRenderBase.isRunning());
        vr.controller.pause().stop().destroy();
        assertFalse(ShadowRenderBase.isRunning());
    }

    @Test
    public void vsyncReachesNativeWhileResumed() {
        VRHarness vr = new VRHarness().launch();
        // Vsyncs are counted from here, because launch may already have produced some.
        int before = ShadowVRDispVsync.vsyncs.get();
        for (int frame = 0; frame < 10; frame++) {
            vr.idle(16);
        }
        // Ten 16 ms idles must give at least nine vsyncs, so one frame may fall outside the
        // window.
        assertTrue(ShadowVRDispVsync.vsyncs.get() >= before + 9);
        vr.controller.pause();
        // One idle after pausing lets a vsync already in flight land before the baseline is read.
        vr.idle(16);
        int paused = ShadowVRDispVsync.vsyncs.get();
        for (int frame = 0; frame < 10; frame++) {
            vr.idle(16);
        }
        // While paused, no vsync reaches native.
        assertEquals(paused, ShadowVRDispVsync.vsyncs.get());
    }

    @Test
    public void dragMovesTheViewport() {
        VRHarness vr = new VRHarness().launch();
        Display display = vr.activity.getWindowManager().getDefaultDisplay();
        // The drag starts at the centre of the default display.
        float x = display.getWidth() / 2f;
        float y = display.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        vr.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves 20 pixels on each axis, 50 ms after the press.
        vr.activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + 20, y + 20, 0));
        // Idling 400 ms lets the drag emit setViewportOffset calls, and the last must have a
        // non-zero x or y.
        vr.idle(400);
        List<Object[]> offsets = ShadowVRPlatform.calls("setViewportOffset");
        assertFalse(offsets.isEmpty());
        Object[] last = offsets.get(offsets.size() - 1);
        assertTrue((float) last[0] != 0f || (float) last[1] != 0f);

        // After the release, no further offsets are sent, even across another 400 ms.
        vr.activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + 20, y + 20, 0));
        int afterUp = ShadowVRPlatform.calls("setViewportOffset").size();
        vr.idle(400);
        assertEquals(afterUp, ShadowVRPlatform.calls("setViewportOffset").size());
    }

    static Display addPresentationDisplay(String name) {
        // Adds an external display with a 1920 by 1080 dp qualifier, the presentation flag and the
        // given name. The next two tests differ in that name and in config.
        int id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        DisplayManager displays = (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
        Display display = displays.getDisplay(id);
        shadowOf(display).setName(name);
        shadowOf(display).setFlags(Display.FLAG_PRESENTATION);
        return display;
    }

    @Test
    public void externalHmdDisplayShowsTheVrViewAsAPresentation() throws Exception {
        addPresentationDisplay("HDMI Screen");
        VRHarness vr = new VRHarness();
        vr.standIns.vrService.api1.externalDisplay = true;
        vr.launch();
        vr.idle(300);

        TextView loading = vr.activity.findViewById(R.id.loading_textview);
        // Until the client is ready, a loading text view is shown and the activity keeps running.
        assertNotNull(loading);
        assertFalse(vr.activity.isFinishing());
        ShadowVRPlatform.platform.triggerClientReady();
        vr.idle(600);
        // 600 ms after the ready up-call, the loading view is gone.
        assertNull(vr.activity.findViewById(R.id.loading_textview));
    }

    @Test
    public void castDisplayMirrorsTheVrViewAsConfigured() throws Exception {
        Display cast = addPresentationDisplay("Wireless display");
        VRHarness vr = new VRHarness();
        // mirror_screen 1 asks for the mirror before launch.
        vr.standIns.vrService.api1.config.putString("mirror_screen", "1");
        vr.launch();
        List<Integer> told = new ArrayList<>();
        // The list records every mirror setting the platform reports, so at the end it must hold
        // only the off value.
        vr.vr.mVRPlatform.registerMirrorScreenSettingCallback(told::add);
        vr.startRendering();
        ShadowVRPlatform.platform.triggerClientReady();
        vr.idle(100);

        Object connector = ReflectionHelpers.getField(vr.vr.mVRPlatform, "mMiracastConnector");
        VRShowOnExternalDisplay mirror = ReflectionHelpers.getField(connector, "mExternalDisplay");
        assertTrue(mirror.isShow());
        VRPresentation presentation = ReflectionHelpers.getField(mirror, "mPresentation");
        // The mirror's presentation is bound to the cast display added above.
        assertEquals(cast.getDisplayId(), presentation.getDisplay().getDisplayId());
        SurfaceView surface = ReflectionHelpers.getField(mirror, "mSurfaceView");
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            // Reporting a 1920 by 1080 surface change makes the platform attach a virtual display
            // to that surface.
            callback.surfaceChanged(surface.getHolder(), 1, 1920, 1080);
        }
        assertTrue(ShadowVRPlatform.virtualDisplays.containsValue(surface.getHolder().getSurface()));

        Bundle off = new Bundle();
        off.putString("mirror_screen", "-1");
        // Setting mirror_screen to -1 through the config-change path turns the mirror off and
        // reports MIRROR_SCREEN_OFF once.
        vr.standIns.vrService.api1.client.notifyConfigChanged(off);
        vr.idle(50);
        assertEquals(Arrays.asList(VRPlatform.MIRROR_SCREEN_OFF), told);
        assertFalse(mirror.isShow());
    }

    @Test
    public void vrModeNeedsTheRuntimesListenerAndAsksForIt() throws Exception {
        // Turns on the VR mode feature and, before launch, marks the runtime's listener service as
        // enabled.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_VR_MODE, true);
        VRHarness vr = new VRHarness();
        ShadowVrModeActivity.enabledVrListeners.add(new ComponentName(StandIns.SERVER_PACKAGE, StandIns.SERVER_PACKAGE + ".VRListenerService"));
        vr.launch();
        VRVrModeService vrMode = ReflectionHelpers.getField(vr.vr.mVRPlatform, "mVrModeService");
        // With the listener enabled, launch switches VR mode on and the activity enters it;
        // pausing takes it out again.
        assertTrue(vrMode.isVrModeEnabled());
        assertTrue(ShadowVrModeActivity.vrMode);
        vr.controller.pause();
        assertFalse(ShadowVrModeActivity.vrMode);

        // With no listener and show_enable_notify set, resuming shows a dialog whose message the
        // assertion expects to be the third &&-separated part of the hint.
        ShadowVrModeActivity.enabledVrListeners.clear();
        vr.standIns.vrService.api1.config.putString("wavevr_service", "{\"show_enable_notify\":true,\"navigate_to_VR_helper\":false}");
        vr.standIns.vrService.api1.config.putString("enableWaveVRServiceTextHint", "VR service&&Enable it&&Enable the VR service in the settings");
        vr.standIns.vrService.api1.client.notifyConfigChanged(new Bundle(vr.standIns.vrService.api1.config));
        vr.controller.resume();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Enable the VR service in the settings", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Declining the dialog finishes the activity once the posted work has run.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        vr.idle(50);
        assertTrue(vr.activity.isFinishing());
    }

    @Test
    public void nativeUpCallHelpersGiveTheirResults() throws Exception {
        VRHarness vr = new VRHarness().launch();
        VRPlatform platform = ShadowVRPlatform.platform;

        VRPlatform.TouchDotMovingPlaneInfo plane = platform.ParseTDMPlaneInfoByArray(("{\"center\":{\"x\":0,\"y\":1,\"z\":-2},"
                + "\"up\":{\"x\":0,\"y\":1,\"z\":0},\"right\":{\"x\":1,\"y\":0,\"z\":0},\"FloatingDistance\":0.5}").getBytes());
        // The parser reads JSON bytes; the assertions expect the up vector's y in mForwardY and
        // the right vector's x in mRightX.
        assertEquals(-2f, plane.mCenterZ, 0);
        assertEquals(1f, plane.mForwardY, 0);
        assertEquals(1f, plane.mRightX, 0);
        assertEquals(0.5f, plane.mFloatingDistance, 0);
        // A centre without coordinates yields null rather than a partial plane.
        assertNull(platform.ParseTDMPlaneInfoByArray("{\"center\":{}}".getBytes()));

        VRPlatform.BatteryLevelInfo[] levels = platform.ParseBatteryLevelInfoByArray(("{\"LevelCount\":2,\"BatteryLevel\":["
                + "{\"min\":0,\"max\":20,\"path\":\"low.png\"},{\"min\":21,\"max\":100,\"path\":\"high.png\"}]}").getBytes());
        // LevelCount 2 with two entries gives two levels, each keeping its min and texture path.
        assertEquals(2, levels.length);
        assertEquals(21, levels[1].mMinRatio);
        assertEquals("high.png", levels[1].mTexturePath);
        // A zero count gives null, not an empty array.
        assertNull(platform.ParseBatteryLevelInfoByArray("{\"LevelCount\":0}".getBytes()));

        PackageInfo monitor = new PackageInfo();
        monitor.packageName = "com.htc.vr.monitor";
        monitor.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        // Installs a package signed with known bytes so checkSignature can hash that signature and
        // compare it with a hex digest.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(monitor);
        // SHA-1 of the bytes 01 02 03 04
        assertTrue(platform.checkSignature("com.htc.vr.monitor", "12dada1fff4d4787ade3333147202c3b443e376f"));
        // A wrong digest and a package that is not installed both give false.
        assertFalse(platform.checkSignature("com.htc.vr.monitor", "0000000000000000000000000000000000000000"));
        assertFalse(platform.checkSignature("com.htc.vr.absent", "12dada1fff4d4787ade3333147202c3b443e376f"));

        // A missing asset gives null.
        assertNull(platform.createBitmapFromAssets("absent.png"));
        assertTrue(RenderBase.mSingleton.getFont() > 0);
        // Called from the harness's native thread, the lookup still returns the AudioManager.
        Object service = vr.onNativeThread(() -> RenderBase.mSingleton.getSystemServiceFromUiThread(Context.AUDIO_SERVICE));
        assertTrue(service instanceof android.media.AudioManager);
        // The keep-screen-on command is queued, and the window flag is checked after idling lets
        // the queued work run.
        assertTrue(RenderBase.sendMessage(RenderBase.COMMAND_SET_KEEP_SCREEN_ON, 1));
        vr.idle(50);
        assertTrue((vr.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void compositorGetsADoubleWideLayerRenderedByBothEyes() throws Exception {
        // Clears the log so the drop count below covers only this test's messages.
        ShadowLog.clear();
        VRHarness vr = new VRHarness().launch();
        CompositorManagerStandIn compositors = vr.standIns.vrService.api1.compositorManager;
        VRAndroidContext context = ReflectionHelpers.getField(vr.vr, "mVRContext");
        assertNotNull(context.getCompositor());
        DoubleWideRenderer renderer = context.getDoubleWideRenderer();
        assertNotNull(renderer);
        Object[] layer = compositors.compositor.layerSpecs.get(0);
        // The first layer spec is twice one eye's width by one eye's height, with one left-eye
        // target in its bundle.
        assertEquals(2 * CompositorManagerStandIn.EYE_WIDTH, layer[0]);
        assertEquals(CompositorManagerStandIn.EYE_HEIGHT, layer[1]);
        assertEquals(1, ((List<?>) ((Bundle) layer[2]).get("leftEyeTargets")).size());

        // native draws each eye's texture on its render thread; the layer swaps once both are in
        vr.onNativeThread(() -> {
            // Trace: 11 and 12 make a full pair. 13 then waits for a right eye, but 14 arrives
            // first, so 13 is dropped and exactly one drop is logged.
            renderer.drawLeftEye(11);
            renderer.drawRightEye(12);
            renderer.drawLeftEye(13);
            renderer.drawLeftEye(14);
            return null;
        });
        assertEquals(1, ShadowLog.getLogsForTag(DoubleWideRendererKt.TAG).stream()
                .filter(log -> log.msg.contains("drop previous left frame")).count());

        vr.onNativeThread(() -> {
            // Marking the compositor unavailable on the native thread must log
            // onCompositorUnavailable.
            compositors.unavailable();
            return null;
        });
        assertTrue(ShadowLog.getLogsForTag("VRCORE_VR").stream().anyMatch(log -> log.msg.startsWith("onCompositorUnavailable")));
        // the renderer of the compositor that is gone ends its thread
        HandlerThread rendering = ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "mRenderingThread"), "mHandlerThread");
        // Joins for up to 5000 ms, then requires the renderer's handler thread to have ended.
        rendering.join(5000);
        assertFalse(rendering.isAlive());
    }
}
