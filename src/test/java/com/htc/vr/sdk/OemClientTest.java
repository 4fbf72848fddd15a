/*
 * Tests the client's work with the OEM service and the runtime's extension. It covers registration
 * tied to resume and pause, screenshots, screen recording into a given Surface or to a file, and
 * the controller model file. Each test launches a VRHarness and drives the OEMServiceStandIn as
 * the OEM side would. It then checks the recorded calls, or the virtual displays kept by
 * ShadowVRPlatform, whose values are the Surfaces being mirrored into.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import stubs.OEMServiceStandIn;
import stubs.ServiceExtensionStandIn;
import stubs.ShadowRenderBase;
import stubs.ShadowVRPlatform;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class OemClientTest {
    @Test
    public void clientRegistersWithTheOemServiceWhileResumed() {
        VRHarness vr = new VRHarness().launch();
        OEMServiceStandIn oem = vr.standIns.oemService;
        vr.controller.pause().resume();
        // Launch registers, pause unregisters and resume registers again, each time through the
        // Locked variants.
        assertEquals(Arrays.asList("registerClientLocked", "unregisterClientLocked", "registerClientLocked"), oem.calls);
    }

    @Test
    public void olderRuntimeUsesThePlainRegistration() {
        VRHarness vr = new VRHarness();
        // With the server installed as 3000002 before launch, the client uses the plain
        // registerClient and unregisterClient instead.
        StandIns.installServer(3000002);
        vr.launch();
        vr.controller.pause();
        assertEquals(Arrays.asList("registerClient", "unregisterClient"), vr.standIns.oemService.calls);
    }

    @Test
    public void screenshotGoesBackToTheOemService() throws Exception {
        VRHarness vr = new VRHarness().launch();
        // The client answers with a bitmap of the size the platform shadow reports.
        Bitmap screenshot = vr.standIns.oemService.screenshot(0, 1000);
        assertEquals(ShadowVRPlatform.SCREENSHOT_WIDTH, screenshot.getWidth());
        assertEquals(ShadowVRPlatform.SCREENSHOT_HEIGHT, screenshot.getHeight());

        // When the platform has no screenshot, the client returns null instead of a bitmap.
        ShadowVRPlatform.screenshotAvailable = false;
        assertNull(vr.standIns.oemService.screenshot(0, 1000));
    }

    @Test
    public void systemRecordMirrorsIntoTheOemSurfaceOnceTheClientIsReady() throws Exception {
        VRHarness vr = new VRHarness().launch();
        Surface surface = new Surface(new SurfaceTexture(0));
        assertTrue(vr.standIns.oemService.startScreenRecord(surface, 1));
        vr.idle(50);
        // The request is held until client ready, so no virtual display exists yet.
        assertTrue(ShadowVRPlatform.virtualDisplays.isEmpty());

        ShadowVRPlatform.platform.triggerClientReady();
        vr.idle(50);
        assertEquals(1, ShadowVRPlatform.virtualDisplays.size());
        // The single virtual display mirrors into exactly the Surface the OEM service passed.
        assertSame(surface, ShadowVRPlatform.virtualDisplays.values().iterator().next());

        assertTrue(vr.standIns.oemService.stopScreenRecord());
        vr.idle(50);
        assertTrue(ShadowVRPlatform.virtualDisplays.isEmpty());

        vr.standIns.oemService.startScreenRecord(surface, 1);
        vr.idle(50);
        assertEquals(1, ShadowVRPlatform.virtualDisplays.size());
        // A recording that is still running is torn down on pause, which leaves no virtual
        // display.
        vr.controller.pause();
        vr.idle(50);
        assertTrue(ShadowVRPlatform.virtualDisplays.isEmpty());
    }

    @Test
    public void recordFlagRecordsTheViewToAFile() throws Exception {
        VRHarness vr = new VRHarness().launch();
        // the device's shared storage has its standard folders
        File movies = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);
        assertTrue(movies.mkdirs());
        // With recordFlag set, rendering starts a recording to a file without any request from the
        // OEM service.
        ShadowRenderBase.recordFlag = true;
        // the app records the microphone too; the device's AAC encoder takes the mic's 1 KB reads
        RenderBase.mSingleton.getVrRecordAgent().enableAudioRecording(true);
        // The encoder copies each input straight to its output, and its 4096-byte buffers hold the
        // 1 KB reads.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        vr.startRendering();
        ShadowVRPlatform.platform.triggerClientReady();
        vr.idle(1000);
        assertEquals(1, ShadowVRPlatform.virtualDisplays.size());
        // the microphone and the encoders run on their own threads, in real time
        VRHarness.await(10000, () -> movies.listFiles().length == 1 && movies.listFiles()[0].length() > 0);

        // After teardown, one .mp4 file must remain, non-empty, and the virtual display must be
        // gone.
        vr.controller.pause().stop().destroy();
        vr.idle(100);
        File[] recorded = movies.listFiles();
        assertEquals(1, recorded.length);
        assertTrue(recorded[0].getName().endsWith(".mp4"));
        assertTrue(recorded[0].length() > 0);
        assertTrue(ShadowVRPlatform.virtualDisplays.isEmpty());
    }

    @Test
    public void controllerModelComesFromTheRuntimeExtension() throws Exception {
        VRHarness vr = new VRHarness().launch();
        AssetFileDescriptor descriptor = vr.vr.getControllerModelFileDescriptor(2);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (FileInputStream in = descriptor.createInputStream()) {
            in.transferTo(zip);
        }
        // Reading the whole stream yields exactly the length the descriptor declares.
        assertEquals(descriptor.getLength(), zip.size());

        // The platform's model for controller 2 holds controller.obj with the bytes the extension
        // serves for that model.
        assertArrayEquals(ServiceExtensionStandIn.model(2), ShadowVRPlatform.platform.getControllerModel(2).get("controller.obj"));

        // once the runtime service is gone, the model and the runtime's managers are missing
        VRActivityDecorator decorator = ReflectionHelpers.getField(vr.vr, "mDecorator");
        // Calling onServiceDisconnected directly makes the decorator drop the runtime service;
        // null is passed as the component name.
        ReflectionHelpers.<ServiceConnection>getField(decorator, "mConnection").onServiceDisconnected(null);
        assertNull(vr.vr.getControllerModelFileDescriptor(2));
        assertNull(decorator.getCameraManager());
    }
}
