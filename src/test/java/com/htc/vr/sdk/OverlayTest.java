package com.htc.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;

import com.htc.vr.sdk.overlay.IVROverlayActivityCallback;
import com.htc.vr.sdk.overlay.VROverlayError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stubs.ShadowVRPlatform;
import stubs.VROverlayServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    /** Launches, renders and makes the client-ready up-call; the overlay service then holds the callback. */
    static VRHarness ready(VRHarness vr) throws Exception {
        // The callback is still null after launch alone (see the first test). The ready up-call
        // after rendering is what registers it, and idle(100) lets posted work settle before the
        // caller uses it.
        vr.launch();
        vr.startRendering();
        ShadowVRPlatform.platform.triggerClientReady();
        vr.idle(100);
        return vr;
    }

    static void awaitImages(int overlayId, int count) throws InterruptedException {
        // Waits, with a 10000 bound handed to the harness, until at least count image calls exist
        // for the overlay. Checking for at least rather than exactly keeps extra frames from
        // failing the wait.
        VRHarness.await(10000, () -> images(overlayId).size() >= count);
    }

    static List<Object[]> images(int overlayId) {
        // Keeps the recorded calls in call order, so index 1 in a result is the second image for
        // that overlay.
        return ShadowVRPlatform.calls("nativeSetOverlayEGLImage").stream()
                .filter(call -> (int) call[1] == overlayId).collect(Collectors.toList());
    }

    @Test
    public void clientRegistersItsCallbackWhenReady() throws Exception {
        VRHarness vr = new VRHarness().launch();
        VROverlayServiceStandIn service = vr.standIns.overlayService;
        // Launching alone registers nothing with the overlay service.
        assertNull(service.callback);

        vr.startRendering();
        // Resume comes before ready, so the callback registered next reports the activity as
        // resumed.
        ShadowVRPlatform.platform.onVROverlayResume();
        ShadowVRPlatform.platform.triggerClientReady();
        assertNotNull(service.callback);
        // Event 2 is the third event recorded; 3001094 below is the number form the callback
        // reports for the same 3.1.94.
        assertEquals("registerCallbackVersion(3.1.94)", service.events.get(2));
        assertTrue(service.callback.isActivityResumed());
        assertEquals(3001094, service.callback.getClientVersion());

        // the service restarts: the client hands its callback to the new one
        ServiceConnection connection = ReflectionHelpers.getField(ReflectionHelpers.getField(ShadowVRPlatform.platform, "mConnector"), "mConnection");
        connection.onServiceDisconnected(null);
        connection.onServiceConnected(null, service);
        // Clearing the field first makes the next assertion prove a fresh registration rather than
        // the one left from before the restart.
        service.callback = null;
        ShadowVRPlatform.platform.triggerClientReady();
        assertNotNull(service.callback);
    }

    @Test
    public void serviceDrawsAndPlacesABitmapOverlay() throws Exception {
        IVROverlayActivityCallback overlay = ready(new VRHarness()).standIns.overlayService.callback;

        // The service picks the id, and genOverlay must hand that same id back.
        assertEquals(5, overlay.genOverlay(5));
        Bitmap bitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        assertEquals(VROverlayError.None, overlay.drawBitmapToVRActivity(5, bitmap));
        // Elements 1 to 3 of the first nativeSetOverlay call carry the id, width and height. The
        // bitmap is recycled once it has been handed over, so a caller cannot reuse it.
        assertArrayEquals(new Object[] {5, 320, 200}, Arrays.copyOfRange(ShadowVRPlatform.calls("nativeSetOverlay").get(0), 1, 4));
        assertTrue(bitmap.isRecycled());
        double[] pose = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, -2};
        assertEquals(VROverlayError.None, overlay.setOverlayPose(5, pose));
        // The pose reaches native unchanged, compared with zero tolerance.
        assertArrayEquals(pose, (double[]) ShadowVRPlatform.calls("nativeSetOverlayPose").get(0)[2], 0);
        assertEquals(VROverlayError.None, overlay.setBlendOverlayAlpha(5, 0.5f));
        assertEquals(VROverlayError.None, overlay.showOverlay(5));
        assertTrue(overlay.isOverlayShow(5));
        assertEquals(VROverlayError.None, overlay.hideOverlay(5));
        assertFalse(overlay.isOverlayShow(5));
        assertEquals(VROverlayError.None, overlay.delOverlay(5));

        // past the budget of a quarter of the heap, a bitmap is refused and still recycled
        int side = (int) Math.sqrt(Runtime.getRuntime().maxMemory() / 4 / 4) + 1024;
        // side makes the 4-bytes-a-pixel bitmap just exceed a quarter of the heap. With a 256 MiB
        // heap: 268435456 / 16 = 16777216, whose root is 4096, so side = 5120 and the bitmap needs
        // 104857600 bytes against a 67108864-byte budget.
        Bitmap huge = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        assertEquals(VROverlayError.OnLowMemory, overlay.drawBitmapToVRActivity(5, huge));
        // an error read back from a parcel, as across a process boundary
        Parcel parcel = Parcel.obtain();
        // Writes, rewinds to 0 and reads back, so the enum is checked to survive Parcelable
        // marshalling.
        parcel.writeParcelable(VROverlayError.OnLowMemory, 0);
        parcel.setDataPosition(0);
        assertEquals(VROverlayError.OnLowMemory, parcel.readParcelable(VROverlayError.class.getClassLoader()));
        assertTrue(huge.isRecycled());
        // The refused bitmap never reaches native; the count stays at the single call from the
        // first draw.
        assertEquals(1, ShadowVRPlatform.calls("nativeSetOverlay").size());
        // A small bitmap still succeeds after the refusal, so OnLowMemory leaves the overlay
        // usable.
        assertEquals(VROverlayError.None, overlay.drawBitmapToVRActivity(5, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void surfaceOverlayFramesAndGazeReachNative() throws Exception {
        IVROverlayActivityCallback overlay = ready(new VRHarness()).standIns.overlayService.callback;
        // Overlay 2 gets an image after ready without any call from this test, so the render path
        // is live before the surface checks.
        awaitImages(2, 1);

        Surface[] surfaces = overlay.getOverlaySurface(7);
        assertEquals(2, surfaces.length);
        Canvas canvas = surfaces[0].lockCanvas(null);
        canvas.drawColor(Color.RED);
        // Posting a frame on the first of the two surfaces is what produces an image call for
        // overlay 7.
        surfaces[0].unlockCanvasAndPost(canvas);
        awaitImages(7, 1);

        overlay.setGazePercentage(40);
        // Changing the gaze percentage makes overlay 2 produce its second image.
        awaitImages(2, 2);
        Object[] gaze = images(2).get(1);
        // Elements 3 and 4 of that second image call must both be positive.
        assertTrue((int) gaze[3] > 0 && (int) gaze[4] > 0);
    }

    @Test
    public void parametersGoByBundle() throws Exception {
        IVROverlayActivityCallback overlay = ready(new VRHarness()).standIns.overlayService.callback;
        Bundle flags = new Bundle();
        flags.putInt("action", 0);
        flags.putInt("id", 5);
        flags.putInt("data", 3);
        assertEquals(VROverlayError.None, overlay.setParameter(flags));
        // Action 0 ends in nativeSetOverlayFlags, with the bundle's id and data as elements 1 and
        // 2.
        assertArrayEquals(new Object[] {5, 3}, Arrays.copyOfRange(ShadowVRPlatform.calls("nativeSetOverlayFlags").get(0), 1, 3));

        // Overlay 7 is created first, so the action-2 bundle names an existing overlay.
        overlay.getOverlaySurface(7);
        Bundle pose = new Bundle();
        pose.putInt("action", 2);
        pose.putInt("id", 7);
        pose.putFloatArray("data", new float[] {0, 0, -1, 0, 0, 0, 1});
        pose.putLong("data2", 1000L);
        // Action 2 takes seven floats under data and a long under data2; only acceptance is
        // checked.
        assertEquals(VROverlayError.None, overlay.setParameter(pose));

        Bundle noId = new Bundle();
        noId.putInt("action", 0);
        // A bundle without an id is refused with InvalidParameter.
        assertEquals(VROverlayError.InvalidParameter, overlay.setParameter(noId));

        Bundle boundary = new Bundle();
        boundary.putInt("action", 1000);
        // getParameter answers under the result key; action 1000 needs no id and returns the
        // shadow's clipping plane boundary unchanged.
        assertArrayEquals(ShadowVRPlatform.CLIPPING_PLANE_BOUNDARY, overlay.getParameter(boundary).getFloatArray("result"), 0);
    }

    static void step() {
        // Each step moves the clock 4 ms and then runs a single main-looper task, so a frame the
        // slider posts only runs on a later step.
        ShadowSystemClock.advanceBy(Duration.ofMillis(4));
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    static String frame(int color) {
        // Builds a 4x4 single-colour PNG at quality 100, Base64-encoded with NO_WRAP so the text
        // has no line breaks inside the JSON string.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void loadingAnimationRunsWhileTrackingIsLost() throws Exception {
        VRHarness vr = new VRHarness();
        // The Loading value, a JSON array of two frames, is set before ready so the client reads
        // it at start.
        vr.standIns.vrService.api1.config.putString("Loading",
                "{\"Loading\":[\"" + frame(Color.BLUE) + "\",\"" + frame(Color.GREEN) + "\"]}");
        ready(vr);
        int before = ShadowVRPlatform.calls("nativeLoadingBitmap").size();
        assertEquals(1, before);

        // the slider posts its next frame as soon as it drew one: the looper runs one task at a
        // time while the display clock moves on
        ShadowVRPlatform.platform.onHMDLostTracking(true);
        // The loop is capped at 200 steps, so a stalled animation fails the count check instead of
        // hanging. It stops as soon as three more frames are in.
        for (int i = 0; i < 200 && ShadowVRPlatform.calls("nativeLoadingBitmap").size() < before + 3; i++) {
            step();
        }
        assertEquals(before + 3, ShadowVRPlatform.calls("nativeLoadingBitmap").size());

        // Once tracking is back, 50 further steps must add no frame.
        ShadowVRPlatform.platform.onHMDLostTracking(false);
        for (int i = 0; i < 50; i++) {
            step();
        }
        assertEquals(before + 3, ShadowVRPlatform.calls("nativeLoadingBitmap").size());
    }

    @Test
    public void inputModeAndPassThroughEventsReachTheService() throws Exception {
        VRHarness vr = ready(new VRHarness());
        VRPlatform platform = ShadowVRPlatform.platform;
        List<String> events = vr.standIns.overlayService.events;

        // Button, ray, mode and overlay up-calls are forwarded to the service, which the
        // assertions expect to receive the codes as named values.
        platform.onButtonEvent(200, 17);
        // The three-argument form also carries a device number, seen as the last field of
        // onButtonDeviceEvent.
        platform.onButtonEvent(3001, 2, 1);
        platform.onRayEvent(1, 0.5f, 0.25f, 2);
        platform.onInteractionModeChange(3);
        platform.onDefaultTriggerIdChanged(9);
        platform.onOverlayShow(5);
        platform.onOverlayDismiss(5);
        assertTrue(events.contains("onButtonEvent(ButtonPressed,Trigger)"));
        assertTrue(events.contains("onButtonDeviceEvent(ButtonUnpressed,Grip,1)"));
        assertTrue(events.contains("onInteractionModeChange(3)"));
        assertTrue(events.contains("onDefaultTriggerIdChanged(Digital_Trigger)"));
        assertTrue(events.contains("onOverlayShow(5)"));
        assertTrue(events.contains("onOverlayDismiss(5)"));

        // While the service holds a pass-through handler, status changes return true; codes 1 and
        // 3 reach it as show and stop calls carrying the boolean.
        assertTrue(platform.onPassThroughStatusChanged(1, false));
        assertTrue(platform.onPassThroughStatusChanged(3, true));
        assertTrue(events.contains("passThrough.show(false)"));
        assertTrue(events.contains("passThrough.stop(true)"));
        vr.standIns.overlayService.passThrough = null;
        // With no handler, the change is reported as not handled.
        assertFalse(platform.onPassThroughStatusChanged(1, false));
    }

    @Test
    public void pauseAndDestroyReachTheService() throws Exception {
        VRHarness vr = ready(new VRHarness());
        IVROverlayActivityCallback overlay = vr.standIns.overlayService.callback;
        // After the pause up-call, getOverlaySurface gives null and the callback reports the
        // activity as not resumed.
        ShadowVRPlatform.platform.triggerClientPause();
        assertTrue(vr.standIns.overlayService.events.contains("onVROverlayPause()"));
        assertNull(overlay.getOverlaySurface(7));
        assertFalse(overlay.isActivityResumed());

        // The count is taken before teardown so the check below measures only what destroy
        // unbinds.
        int unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size();
        vr.controller.pause().stop().destroy();
        assertTrue(vr.standIns.overlayService.events.contains("onVROverlayDestroy()"));
        assertTrue(overlay.isActivityDestroyed());
        // More than one connection is unbound on destroy.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size() > unbound + 1);
    }
}
