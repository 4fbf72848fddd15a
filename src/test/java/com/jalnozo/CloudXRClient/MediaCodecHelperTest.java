/*
 * Checks that a MediaCodecHelper built with codec handle 42 makes a valid Surface. A
 * frame-available callback must then be recorded once by the native shadow, carrying that handle
 * and the output texture.
 */
package com.jalnozo.CloudXRClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ShadowMediaCodecHelper;

@RunWith(RobolectricTestRunner.class)
public class MediaCodecHelperTest {
    @Test
    public void surfaceFramesReachNativeWithTheCodecHandle() {
        MediaCodecHelper helper = new MediaCodecHelper(42L);
        Surface surface = helper.createSurface(7);
        assertTrue(surface.isValid());

        // Calls the frame callback by hand with the helper's own output texture.
        helper.onFrameAvailable(helper.mOutputTexture);
        assertEquals(1, ShadowMediaCodecHelper.frames.size());
        assertEquals(42L, ShadowMediaCodecHelper.frames.get(0)[0]);
        assertEquals(helper.mOutputTexture, ShadowMediaCodecHelper.frames.get(0)[1]);
    }
}
