/*
 * Tests the VR client camera manager with each of its two camera sources. In the first test a
 * runtime camera manager object is installed in the harness before launch. The client manager then
 * reports a camera binder and takes the image size, format, type and intrinsics from that object,
 * and start and stop are observed through the surface its camera receives. In the second test
 * nothing is installed and a back camera is added to the platform CameraManager. The manager picks
 * an output size, opens a capture session on a background thread and hands frames to native
 * through a callback. The log lines that thread writes mark each stage it reaches.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import stubs.CameraManagerStandIn;
import stubs.ShadowVRClientCameraManager;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Test
    public void runtimeCameraIsDescribedStartedAndStopped() {
        VRHarness vr = new VRHarness();
        CameraManagerStandIn cameras = new CameraManagerStandIn();
        // This is assigned before launch, and hasCameraBinder is expected to be true right after
        // launch.
        vr.standIns.vrService.api1.cameraManager = cameras;
        vr.launch();
        // The shadow keeps the manager instance the client created, so the test can drive it
        // directly.
        VRClientCameraManager manager = ShadowVRClientCameraManager.manager;
        assertTrue(manager.hasCameraBinder());
        // without the camera permission a start fails, and leaves the camera to start later
        assertEquals(99, manager.startCamera());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // native may start the camera before it asks for its description
        assertTrue(manager.startCameraFromNative());
        // Starting gives the runtime camera an image surface, and stopping clears it, which is how
        // start and stop are observed. Afterwards startCamera answers 7, not the 99 it gave when
        // refused.
        assertNotNull(cameras.camera.imageSurface);
        assertEquals(7, manager.startCamera());
        assertEquals(CameraManagerStandIn.WIDTH, manager.getCameraImageWidth());
        assertEquals(CameraManagerStandIn.HEIGHT, manager.getCameraImageHeight());
        assertEquals(ImageFormat.YUV_420_888, manager.getCameraImageFormat());
        assertEquals(1, manager.getCameraImageType());
        assertArrayEquals(CameraManagerStandIn.INTRINSIC, manager.getCameraIntrinsic(), 0);

        manager.stopCameraFromNative();
        assertNull(cameras.camera.imageSurface);
    }

    static void awaitLog(String tag, String message) throws InterruptedException {
        // The camera stages run on another thread, so this polls for up to 10 seconds until any
        // log line for the tag contains the message.
        VRHarness.await(10000, () -> ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(message)));
    }

    @Test
    public void deviceCameraOpensSendsFramesAndCloses() throws Exception {
        // Cleared so that awaitLog only matches messages logged during this test.
        ShadowLog.clear();
        Context context = RuntimeEnvironment.getApplication();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowBack = Shadow.extract(back);
        shadowBack.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Three YUV sizes are offered. The assertions below expect 1280x720, which is neither the
        // largest (1280x960) nor the smallest (640x480).
        shadowBack.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 960))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        // These are the five values of LENS_INTRINSIC_CALIBRATION: fx, fy, cx, cy and skew. The
        // manager must return them unchanged.
        float[] intrinsic = {900f, 900f, 640f, 360f, 0f};
        shadowBack.set(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION, intrinsic);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        VRHarness vr = new VRHarness().launch();
        VRClientCameraManager manager = ShadowVRClientCameraManager.manager;

        // No runtime camera was installed, so there is no binder and the manager uses the device
        // camera added above.
        assertFalse(manager.hasCameraBinder());
        assertEquals(1280, manager.getCameraImageWidth());
        assertEquals(720, manager.getCameraImageHeight());
        assertArrayEquals(intrinsic, manager.getCameraIntrinsic(), 0);
        assertTrue(manager.startCameraFromNative());
        awaitLog("VRAndroidCamera2", "createCaptureSession onConfigured ----OK----");
        // the camera thread finishes configuring the session (repeating request) before native stops it
        Object camera = ReflectionHelpers.getField(ReflectionHelpers.getField(manager, "mVRCameraService"), "mVRCamera");
        // Idling the background handler's looper runs its queued work here, which finishes the
        // session setup before the stop below.
        shadowOf(ReflectionHelpers.<Handler>getField(camera, "mBackgroundHandler").getLooper()).idle();

        // the camera's frame, copied out of its image, reaches native
        byte[] frame = new byte[1280 * 720 * 3 / 2];
        // 1280*720*3/2 = 1,382,400 bytes, the size of a YUV 4:2:0 frame: 921,600 luma bytes plus
        // 460,800 chroma bytes. The test calls the frame callback directly.
        manager.mCallback.onFrameAvailable(frame, 1280, 720, 42L);
        assertEquals(1, ShadowVRClientCameraManager.frames.size());
        // assertSame shows that the callback forwards the caller's array itself, not a copy, to
        // native.
        assertSame(frame, ShadowVRClientCameraManager.frames.get(0)[0]);

        manager.stopCameraFromNative();
        // Closing also happens on the camera thread, which writes this log line once the device
        // has closed.
        awaitLog("VRAndroidCamera2", "Camera onClosed!");
    }
}
