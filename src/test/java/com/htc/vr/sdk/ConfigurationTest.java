/*
 * Tests how runtime configuration reaches native code. Each test puts JSON or plain strings under
 * named keys in the runtime service's config Bundle, or in the OEM config service, before launch.
 * It then reads back what the connector passed to native through ShadowVRPlatform, which records
 * each native call's arguments by method name. Some settings are applied at launch, others only
 * after native signals that the client is ready, and one again after the runtime reports a change.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.htc.vr.sdk.overlay.VRPassThroughParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.ShadowVRConfigServiceConnector;
import stubs.ShadowVRPlatform;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    /**
     * Colours use #RRGGBB and #RRGGBBAA. #FF8000 has green 0x80 and no alpha, which is read as
     * opaque 1.0, while #00FF0080 has alpha 0x80, so both checks expect 128/255. The pointer's
     * #FFFFFFCC gives alpha 204/255 = 0.8. Arm offsets are [x, y, z] arrays.
     */
    static final String CONTROLLER = "{\"beam\":{\"start_width\":0.002,\"end_width\":0.004,\"length\":1.5,"
            + "\"start_color\":\"#FF8000\",\"end_color\":\"#00FF0080\"},"
            + "\"pointer\":{\"diameter\":0.01,\"distance\":1.0,\"color\":\"#FFFFFFCC\"},"
            + "\"arm\":{\"head_to_elbow_offset\":[0.2,-0.7,0.0],\"elbow_to_wrist_offset\":[0.0,0.0,-0.3],"
            + "\"wrist_to_controller_offset\":[0.0,0.0,-0.05],\"elbow_pitch_angle_offset\":[-0.2,0.55,0.08],"
            + "\"elbow_pitch_angle_min\":0,\"elbow_pitch_angle_max\":60,\"elbow_yaxis_raise_height\":0.1,"
            + "\"elbow_zaxis_raise_depth\":0.2}}";

    static Object last(String name) {
        List<Object[]> calls = ShadowVRPlatform.calls(name);
        // Returns the first argument of the most recent call, so a setting applied twice is judged
        // by its final value. Returns null if the method was never called, which makes the
        // assertion fail instead of throw.
        return calls.isEmpty() ? null : calls.get(calls.size() - 1)[0];
    }

    /** The up-call native code makes once the client is ready; the connector's thread then runs. */
    static void clientReady(VRHarness vr, String awaitedNative) throws Exception {
        // Rendering is started first, then the client-ready up-call is fired by hand. The test
        // waits up to 10 seconds for the given native call and then idles the harness for 50 more.
        vr.startRendering();
        ShadowVRPlatform.platform.triggerClientReady();
        VRHarness.await(10000, () -> !ShadowVRPlatform.calls(awaitedNative).isEmpty());
        vr.idle(50);
    }

    @Test
    public void controllerVisualsAndLoadingFramesComeFromTheRuntime() {
        VRHarness vr = new VRHarness();
        Bundle config = vr.standIns.vrService.api1.config;
        // The position is written as x= followed by three decimals and a semicolon. It is expected
        // to reach nativeSetControllerTranslation as 0.5, 0.25 and -1.0.
        config.putString("overlayControllerPosition", "x=0.5,0.25,-1.0;");
        config.putString("battery_indicator", "{\"show\":1}");
        config.putString("controller_property", CONTROLLER);
        // A Loading list holding one encoded frame gives one entry in mLoadingAnimation.
        config.putString("Loading", "{\"Loading\":[\"" + OverlayTest.frame(Color.BLUE) + "\"]}");
        vr.launch();

        assertEquals(1, VRBaseServiceConnector.mLoadingAnimation.size());
        assertArrayEquals(new Object[] {0.5f, 0.25f, -1.0f}, ShadowVRPlatform.calls("nativeSetControllerTranslation").get(0));
        assertEquals(1, last("nativeSetBatteryShowHidePolicy"));
        VRConfigServiceConnector.ControllerBeamAttribute beam =
                (VRConfigServiceConnector.ControllerBeamAttribute) last("nativeSetControllerBeamAttributeClass");
        assertEquals(1.5f, beam.mLength, 0);
        assertEquals(128 / 255f, beam.mStartColorG, 1e-6);
        assertEquals(1.0f, beam.mStartColorA, 0);
        assertEquals(128 / 255f, beam.mEndColorA, 1e-6);
        VRConfigServiceConnector.ControllerPointAttribute pointer =
                (VRConfigServiceConnector.ControllerPointAttribute) last("nativeSetControllerPointAttributeClass");
        assertEquals(0.8f, pointer.mPointColorA, 1e-6);
        VRConfigServiceConnector.ControllerArmModelAttribute arm =
                (VRConfigServiceConnector.ControllerArmModelAttribute) last("nativeSetArmModel");
        // The Y field is element 1 of head_to_elbow_offset, -0.7.
        assertEquals(-0.7f, arm.mHeadToElbowOffsetY, 1e-6);
        assertEquals(60f, arm.mElbowPitchAngleMax, 0);
    }

    @Test
    public void changedConfigurationIsAppliedAgain() throws Exception {
        VRHarness vr = new VRHarness();
        vr.standIns.vrService.api1.config.putString("battery_indicator", "{\"show\":1}");
        vr.launch();
        assertEquals(1, last("nativeSetBatteryShowHidePolicy"));

        Bundle changed = new Bundle();
        changed.putString("battery_indicator", "{\"show\":0}");
        // The runtime client reports a bundle in which only the battery key has changed. The
        // connector applies it on another thread, so the harness idles before the check.
        vr.standIns.vrService.api1.client.notifyConfigChanged(changed);
        vr.idle(50);
        assertEquals(0, last("nativeSetBatteryShowHidePolicy"));
    }

    @Test
    public void adaptiveQualityReachesNative() {
        VRHarness vr = new VRHarness();
        StringBuilder json = new StringBuilder("{");
        // Each key gets its position plus one, so a field read from the wrong key shows up as a
        // wrong number: cpuUsageToLv1 is 1, cpuUsageToLv3 is 3, fpsToFoveationLow is 11 and
        // movingAverageSize is 17.
        String[] keys = {"cpuUsageToLv1", "cpuUsageToLv2", "cpuUsageToLv3", "gpuUsageToLv1", "gpuUsageToLv2",
                "gpuUsageToLv3", "fpsToUpgradeQuality", "fpsToDegradeQuality", "fpsToFoveationHigh",
                "fpsToFoveationMed", "fpsToFoveationLow", "cpuUsageHeavy", "gpuUsageHeavy",
                "checkPerformanceLevelInterval", "checkRenderingQualityFrequency", "keepOnMaxLevelTimeSec",
                "movingAverageSize"};
        for (int i = 0; i < keys.length; i++) {
            // Builds {"cpuUsageToLv1":1,"cpuUsageToLv2":2,...}, with a comma before every key
            // except the first.
            json.append(i == 0 ? "" : ",").append('"').append(keys[i]).append("\":").append(i + 1);
        }
        vr.standIns.vrService.api1.config.putString("adaptiveQuality_property", json.append('}').toString());
        vr.launch();

        VRConfigServiceConnector.AdaptiveQualityAttribute quality =
                (VRConfigServiceConnector.AdaptiveQualityAttribute) last("nativeSetAdaptiveQualityAttribute");
        assertEquals(1, quality.mCpuUsageDegradeToLv1);
        assertEquals(3, quality.mCpuUsageUpgradeToLv3);
        assertEquals(11, quality.mFpsToFoveationLow);
        assertEquals(17, quality.mMovingAverageSize);
    }

    @Test
    public void clientReadyAppliesPassThroughNeckModelAndFadeOut() throws Exception {
        VRHarness vr = new VRHarness();
        Bundle config = vr.standIns.vrService.api1.config;
        // The assertions map rightEyeCropRight 0.8 to mCropRight2, heightRatio 1.3 to
        // mHeightScale, and translation2 to mTranslation2.
        config.putString("passthrough_overlay_property", "{\"enable\":true,\"enable_fadein_effect\":false,"
                + "\"fadein\":{\"beginPosition\":20,\"endPosition\":50,\"beginAlpha\":0.1,\"endAlpha\":0.9},"
                + "\"crop_area\":{\"leftEyeCropLeft\":0.1,\"leftEyeCropTop\":0.1,\"leftEyeCropRight\":0.9,\"leftEyeCropBottom\":0.9,"
                + "\"rightEyeCropLeft\":0.2,\"rightEyeCropTop\":0.2,\"rightEyeCropRight\":0.8,\"rightEyeCropBottom\":0.8},"
                + "\"scale\":{\"widthRatio\":1.2,\"heightRatio\":1.3},"
                + "\"pose\":{\"translation\":[0,0,-1],\"rotation\":[0,0,0,1],\"translation2\":[0,0,-2],\"rotation2\":[0,0,0,1]}}");
        // Both the svr and wvr pairs are given, and native is expected to receive the wvr pair,
        // 0.15 and 0.08.
        config.putString("neckmodel_property", "{\"svr_vertical_offset\":0.1,\"svr_horizontal_offset\":0.2,"
                + "\"wvr_vertical_offset\":0.15,\"wvr_horizontal_offset\":0.08}");
        // The two keys set separate durations: 300 goes to FADEOUT_TYPE_STARTACTIVITY and the OEM
        // key's 1 goes to FADEOUT_TYPE_CLOSEACTIVITY.
        config.putString("fadeout_duration", "300");
        config.putString("fadeout_duration_OEM", "1");
        vr.launch();
        clientReady(vr, "nativeCustomizeChaperone");

        VRPassThroughParameter passThrough = (VRPassThroughParameter) last("nativeSetPassThroughAttribute");
        assertTrue(passThrough.mEnable);
        assertEquals(50, passThrough.mEndPosition);
        assertEquals(0.8f, passThrough.mCropRight2, 1e-6);
        assertEquals(1.3f, passThrough.mHeightScale, 1e-6);
        assertArrayEquals(new float[] {0, 0, -2}, passThrough.mTranslation2, 0);
        // a section or key left out takes its default, and the others are still read
        VRPassThroughParameter scaleOnly = new VRPassThroughParameter("{\"scale\":{\"widthRatio\":1.2}}");
        // With no enable key the parameter is still enabled, and the missing heightRatio falls
        // back to 1.1.
        assertTrue(scaleOnly.mEnable);
        assertEquals(1.2f, scaleOnly.mWidthScale, 1e-6);
        assertEquals(1.1f, scaleOnly.mHeightScale, 1e-6);
        assertArrayEquals(new float[] {0.15f, 0.08f}, ShadowVRConfigServiceConnector.neckModelOffsets.get(0), 1e-6f);
        assertEquals(300, VRPlatform.getFadeOutDuration(VRPlatform.FADEOUT_TYPE_STARTACTIVITY));
        assertEquals(1, VRPlatform.getFadeOutDuration(VRPlatform.FADEOUT_TYPE_CLOSEACTIVITY));
    }

    @Test
    public void virtualWallAndRecordingIndicatorComeFromTheRuntime() throws Exception {
        VRHarness vr = new VRHarness();
        Bundle config = vr.standIns.vrService.api1.config;
        // Each image is a one-colour frame encoded by OverlayTest.frame.
        config.putString("virtualWallTileImage", OverlayTest.frame(Color.GRAY));
        config.putString("virtualWallCameraImage", OverlayTest.frame(Color.WHITE));
        config.putString("scaledTile", "1.5");
        config.putString("scaledCamera", "2.0");
        config.putString("extendHeight", "0.3");
        config.putString("screen_recording_indicator_image", OverlayTest.frame(Color.RED));
        config.putString("screen_recording_indicator", "{\"position\":[0.3,0.4,-1.5]}");
        vr.launch();
        clientReady(vr, "nativeRecordBitmap");

        // Arguments 1 and 2 must be present, and arguments 3 to 5 carry the three numbers parsed
        // from scaledTile, scaledCamera and extendHeight as floats.
        Object[] wall = ShadowVRPlatform.calls("nativeCustomizeChaperone").get(0);
        assertNotNull(wall[1]);
        assertNotNull(wall[2]);
        assertArrayEquals(new Object[] {1.5f, 2.0f, 0.3f}, new Object[] {wall[3], wall[4], wall[5]});
        Object[] indicator = ShadowVRPlatform.calls("nativeRecordBitmap").get(0);
        assertNotNull(indicator[1]);
        assertArrayEquals(new Object[] {0.3f, 0.4f, -1.5f}, new Object[] {indicator[2], indicator[3], indicator[4]});
    }

    @Test
    public void oemServiceAnswersWhatTheRuntimeLacks() throws Exception {
        VRHarness vr = new VRHarness();
        // The runtime Bundle holds none of these keys, so each value has to come from the OEM
        // config service. This position has no x= prefix and no semicolon and is still applied.
        vr.standIns.oemConfigService.values.put("overlayControllerPosition", "0.1,0.2,0.3");
        vr.standIns.oemConfigService.values.put("controller_property", CONTROLLER);
        vr.standIns.oemConfigService.wallTile = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        vr.standIns.oemConfigService.scaledTile = 3f;
        vr.launch();
        // the OEM service is bound by then: the next resume applies the configuration again
        vr.controller.pause().resume();
        clientReady(vr, "nativeCustomizeChaperone");

        assertArrayEquals(new Object[] {0.1f, 0.2f, 0.3f}, ShadowVRPlatform.calls("nativeSetControllerTranslation").get(0));
        assertEquals(1.5f, ((VRConfigServiceConnector.ControllerBeamAttribute) last("nativeSetControllerBeamAttributeClass")).mLength, 0);
        Object[] wall = ShadowVRPlatform.calls("nativeCustomizeChaperone").get(0);
        // The OEM service's scaledTile of 3 arrives as the scaled-tile argument.
        assertEquals(3f, wall[3]);
    }

    @Test
    public void positionWithoutDecimalsIsNotApplied() {
        VRHarness vr = new VRHarness();
        // The same form without decimal points produces no translation call at all, unlike
        // 0.1,0.2,0.3 above.
        vr.standIns.vrService.api1.config.putString("overlayControllerPosition", "1,2,3");
        vr.launch();
        assertTrue(ShadowVRPlatform.calls("nativeSetControllerTranslation").isEmpty());
    }
}
