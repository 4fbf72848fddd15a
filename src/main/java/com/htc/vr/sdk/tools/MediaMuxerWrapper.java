package com.htc.vr.sdk.tools;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Muxes one video and one audio track into an MP4 file; calls from encoder threads are
 * synchronized on this object.
 */
public class MediaMuxerWrapper {

    private MediaMuxer mMuxer;

    private int registeredCount;
    private int preparedCount;

    private Encoder mVideoEncoder;
    private Encoder mAudioEncoder;

    public MediaMuxerWrapper(String output) throws IOException {
        mMuxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        registeredCount = 0;
        preparedCount = 0;
    }

    /**
     * Only the first video and the first audio encoder are kept; later ones of the same kind are
     * ignored and not counted.
     */
    public synchronized void registerEncoder(String mimeType, Encoder encoder) {
        if (mVideoEncoder == null && mimeType.startsWith("video")) {
            mVideoEncoder = encoder;
            registeredCount++;
        }

        if (mAudioEncoder == null && mimeType.startsWith("audio")) {
            mAudioEncoder = encoder;
            registeredCount++;
        }
    }

    /**
     * Writes after release are dropped silently, since encoder threads may still be draining, and so
     * are writes before every registered track was added, while the muxer has not started.
     */
    public synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        if (mMuxer == null || preparedCount < registeredCount)
            return;//return if release has called or the muxer has not started

        mMuxer.writeSampleData(trackIndex, byteBuffer, bufferInfo);
    }

    /**
     * start muxer if all Encoders have added
     */
    public synchronized int addTrack(MediaFormat format) {
        if (mMuxer == null) return -1;//return if release has called

        int track = mMuxer.addTrack(format);

        // The muxer starts when the last registered track arrives; with video and audio, that is
        // the second addTrack call.
        if (++preparedCount >= registeredCount) {
            mMuxer.start();
        }

        return track;
    }

    public void prepare() throws IOException {
        if (mVideoEncoder != null) {
            mVideoEncoder.prepare();
        }

        if (mAudioEncoder != null) {
            mAudioEncoder.prepare();
        }
    }

    public void startRecording() {
        if (mVideoEncoder != null) {
            mVideoEncoder.start();
        }

        if (mAudioEncoder != null) {
            mAudioEncoder.start();
        }
    }

    public void stopRecording() {
        if (mVideoEncoder != null) {
            mVideoEncoder.stop();
        }

        if (mAudioEncoder != null) {
            mAudioEncoder.stop();
        }

        release();
    }

    /**
     * Stopping a muxer that never started throws IllegalStateException, which is swallowed so
     * release still happens.
     */
    private void release() {
        if (mMuxer != null) {
            try {
                mMuxer.stop();
            } catch (IllegalStateException e) {
                /** maybe call stop before start here  **/
            }
            mMuxer.release();
            mMuxer = null;
        }
    }


}
