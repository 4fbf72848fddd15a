/*
 * Runs a MediaCodec encoder and drains its output on a background thread into a shared
 * MediaMuxerWrapper. Subclasses supply the format through getMediaFormat and may use the
 * configured codec in onConfigured, and prepare must run before start because the drain loop uses
 * the codec. The drain thread adds its track on the first output-format change and then writes
 * each encoded buffer. The quit flag, set by stop or when the drain loop ends, ends both the drain
 * loop and encode. The codec is then released under the same lock that encode holds.
 */
package com.htc.vr.sdk.tools;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Encoder {
    private static final String TAG = Encoder.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Bounds each dequeue wait, for both output and input buffers, so loops recheck the quit flag
     * at least this often.
     */
    private static final int TIMEOUT_US = 10000; /* 10ms */

    public interface StatusListener {
        void onStart();
        void onStop();
    }

    /**
     * Null before prepare and after release; subclasses read it in onConfigured to attach inputs.
     */
    protected MediaCodec mEncoder;

    private StatusListener mListener;
    private MediaMuxerWrapper mMuxer;
    private boolean isMuxerStarted = false;
    /**
     * Stays -1 until the format change adds a track; it is also -1 if the muxer wrapper was
     * already released then.
     */
    private int mTrackIndex = -1;
    protected String mMimeType;
    /**
     * Shared between the calling threads and the drain thread, hence atomic.
     */
    private AtomicBoolean quit = new AtomicBoolean(false);

    /**
     * Filled by dequeueOutputBuffer and read by handleEncordedData, both on the drain thread.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * A Thread instance can be started only once, so start works once per Encoder; a second call
     * throws IllegalThreadStateException.
     */
    private Thread mThread = new Thread() {
        @Override
        public void run() {
            // An IllegalStateException, such as data arriving before the format change, is logged
            // and ends the thread.
            try {
                recordLoop();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                // Once the drain loop ends the encoder no longer records, so encode stops waiting.
                quit.set(true);
                release();
            }
        }
    };

    public Encoder(MediaMuxerWrapper muxer, String mimeType) {
        this.mMuxer = muxer;
        this.mMimeType = mimeType;
    }

    public void setListener(StatusListener listener) {
        mListener = listener;
    }

    /**
     * Only raises the flag; the drain thread sees it within about one timeout and then releases
     * the codec itself.
     */
    public final void stop() {
        if (mListener != null) {
            mListener.onStop();
        }
        quit.set(true);
    }

    /**
     * The listener is told after the drain thread is launched, so a listener that starts feeding
     * input finds the drain loop already running.
     */
    public final void start() {
        mThread.start();
        if (mListener != null) {
            mListener.onStart();
        }
    }

    private void recordLoop() {
        while (!quit.get()) {
            int index = mEncoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Arrives once before any data buffer; its format becomes this encoder's muxer
                // track.
                handleFormatChange();   // start Muxer
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // ignore
                }
            } else if (index >= 0) {
                if (!isMuxerStarted) {
                    throw new IllegalStateException("MediaMuxer dose not call addTrack(format) ");
                }
                handleEncordedData(index);
                // Each output buffer is returned to the codec after writing; false because there
                // is no output surface to render to.
                mEncoder.releaseOutputBuffer(index, false);
            }
        }
    }

    private void handleEncordedData(int index) {
        ByteBuffer data = mEncoder.getOutputBuffer(index);
        // Codec-config buffers get size 0, so the size check below drops them.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // The codec config data was pulled out and fed to the muxer when we got the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
            bufferInfo.size = 0;
        }

        if (bufferInfo.size == 0) {
            data = null;
        }

        if (data != null) {
            // adjust the ByteBuffer values to match BufferInfo
            data.position(bufferInfo.offset);
            // For example, offset 0 and size 512 give position 0 and limit 512, so the muxer reads
            // exactly the encoded bytes.
            data.limit(bufferInfo.offset + bufferInfo.size);

            mMuxer.writeSampleData(mTrackIndex, data, bufferInfo);
        }
    }

    private void handleFormatChange() {
        if (isMuxerStarted) {
            // A second format change would add a duplicate track, so it is treated as an error.
            throw new IllegalStateException("output format already changed!");
        }
        MediaFormat newFormat = mEncoder.getOutputFormat();
        Log.i(TAG, "format changed: " + newFormat.toString());
        // now that we have the Magic Goodies, start the muxer
        mTrackIndex = mMuxer.addTrack(newFormat);
        isMuxerStarted = true;
    }

    public void prepare() throws IOException {
        MediaFormat mediaFormat = getMediaFormat();
        Log.d(TAG, "created encode format: " + mediaFormat);

        mEncoder = MediaCodec.createEncoderByType(mMimeType);

        // onConfigured runs between configure and start, the only window in which an input surface
        // can be created.
        mEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        onConfigured();
        mEncoder.start();
    }

    /**
     * Waits for a free input buffer until one appears or recording stops, copying the caller's
     * bytes from position to limit. A size of zero or less queues end of stream with no data
     * instead.
     */
    public synchronized void encode(ByteBuffer buffer, int size, long presentationTimeUs) {
        // Locked with release, so the codec is not released while an input is being queued.
        if (!isRecording() || mEncoder == null)
            return;

        // The indices from dequeueInputBuffer index this array.
        final ByteBuffer[] inputBuffers = mEncoder.getInputBuffers();

        while (isRecording()) {
            final int inputBufferIndex = mEncoder.dequeueInputBuffer(TIMEOUT_US);
            // A negative index means no buffer freed up within the timeout; the loop retries while
            // still recording.
            if (inputBufferIndex < 0) continue;

            final ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            if (buffer != null) {
                inputBuffer.put(buffer);
            }
            if (size <= 0) {
                // send EOS
                mEncoder.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                mEncoder.queueInputBuffer(inputBufferIndex, 0, size, presentationTimeUs, 0);
            }

            break;
        }
    }

    protected abstract MediaFormat getMediaFormat();

    protected abstract void onConfigured();

    /**
     * True from construction until stop or the end of the drain thread.
     */
    public boolean isRecording() {
        return !quit.get();
    }

    /**
     * Synchronized with encode, and the null check makes repeat calls do nothing.
     */
    private synchronized void release() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
    }
}
