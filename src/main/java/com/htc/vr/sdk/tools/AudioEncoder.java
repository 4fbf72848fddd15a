/*
 * Encodes mono 44.1 kHz PCM into AAC-LC at 64 kbps for the shared muxer wrapper, and registers
 * itself there as the audio encoder when constructed. Raw samples arrive through encode rather
 * than a surface, so onConfigured has nothing to set up.
 */
package com.htc.vr.sdk.tools;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public class AudioEncoder extends Encoder {
    private static final String TAG = AudioEncoder.class.getSimpleName();

    /**
     * Public so the microphone capture records at the same rate the codec is configured for.
     */
    public static final int SAMPLE_RATE = 44100;

    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int BIT_RATE = 64000;

    public AudioEncoder(MediaMuxerWrapper muxer) {
        super(muxer, MIME_TYPE);
        muxer.registerEncoder(MIME_TYPE, this);
    }

    @Override
    protected MediaFormat getMediaFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // Channel mask and channel count both describe one channel, matching the mono format
        // created above.
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        return format;
    }

    @Override
    protected void onConfigured() {
    }
}
