/*
 * Configures an H.264 encoder that takes frames from a Surface instead of byte buffers, and
 * registers itself with the muxer wrapper as the video encoder. The surface is created in
 * onConfigured, after configure and before start. getInputSurface hands it to whatever renders
 * frames, and returns null until prepare has run.
 */
package com.htc.vr.sdk.tools;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

public class VideoEncoder extends Encoder {
    private static final String TAG = VideoEncoder.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    /**
     * The value is in seconds, per KEY_I_FRAME_INTERVAL.
     */
    private static final int IFRAME_INTERVAL = 10;          /* I-frames every 10 seconds */
    private static final int TIMEOUT_US = 10000;

    private Surface mSurface;

    private int mWidth;
    private int mHeight;
    private int mBitrate;

    public VideoEncoder(MediaMuxerWrapper muxer,int width, int height, int bitrate){
        super(muxer, MIME_TYPE);
        mWidth = width;
        mHeight = height;
        mBitrate = bitrate;
        muxer.registerEncoder(MIME_TYPE, this);
    }

    @Override
    protected MediaFormat getMediaFormat() {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        // COLOR_FormatSurface tells the codec input comes from createInputSurface, so encode is
        // not used for video.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        return mediaFormat;
    }

    @Override
    protected void onConfigured() {
        mSurface = mEncoder.createInputSurface();
    }

    public Surface getInputSurface() {
        return mSurface;
    }
}
