package com.htc.vr.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.htc.vr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.util.ArrayList;
import java.util.List;

import stubs.ShadowRenderBase;
import stubs.ShadowVRDispVsync;
import stubs.ShadowVRPlatform;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    @Test
    public void surfaceFocusAndMemorySignalsReachNative() throws Exception {
        VRHarness vr = new VRHarness().launch();
        assertTrue(vr.startRendering());
        assertTrue(ShadowRenderBase.calls.contains("onNativeResize(2560,1440)"));
        assertTrue(ShadowRenderBase.calls.contains("nativeSurfaceChanged"));
        assertTrue(ShadowRenderBase.calls.contains("nativeResyncWindow"));
        vr.activity.onLowMemory();
        assertTrue(ShadowRenderBase.calls.contains("nativeLowMemory"));

        SurfaceView surface = VRHarness.findSurfaceView(vr.activity.getWindow().getDecorView());
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
        }
        assertTrue(ShadowRenderBase.calls.contains("nativeSurfaceDestroyed"));
        assertTrue(ShadowRenderBase.isRunning());
        vr.controller.pause().stop().destroy();
        assertFalse(ShadowRenderBase.isRunning());
    }

    @Test
    public void vsyncReachesNativeWhileResumed() {
        VRHarness vr = new VRHarness().launch();
        int before = ShadowVRDispVsync.vsyncs.get();
        for (int frame = 0; frame < 10; frame++) {
            vr.idle(16);
        }
        assertTrue(ShadowVRDispVsync.vsyncs.get() >= before + 9);
        vr.controller.pause();
        vr.idle(16);
        int paused = ShadowVRDispVsync.vsyncs.get();
        for (int frame = 0; frame < 10; frame++) {
            vr.idle(16);
        }
        assertEquals(paused, ShadowVRDispVsync.vsyncs.get());
    }

    @Test
    public void dragMovesTheViewport() {
        VRHarness vr = new VRHarness().launch();
        Display display = vr.activity.getWindowManager().getDefaultDisplay();
        float x = display.getWidth() / 2f;
        float y = display.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        vr.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        vr.activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + 20, y + 20, 0));
        vr.idle(400);
        List<Object[]> offsets = ShadowVRPlatform.calls("setViewportOffset");
        assertFalse(offsets.isEmpty());
        Object[] last = offsets.get(offsets.size() - 1);
        assertTrue((float) last[0] != 0f || (float) last[1] != 0f);

        vr.activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + 20, y + 20, 0));
        int afterUp = ShadowVRPlatform.calls("setViewportOffset").size();
        vr.idle(400);
        assertEquals(afterUp, ShadowVRPlatform.calls("setViewportOffset").size());
    }

    static Display addPresentationDisplay(String name) {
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
        assertNotNull(loading);
        assertFalse(vr.activity.isFinishing());
        ShadowVRPlatform.platform.triggerClientReady();
        vr.idle(600);
        assertNull(vr.activity.findViewById(R.id.loading_textview));
    }
}
