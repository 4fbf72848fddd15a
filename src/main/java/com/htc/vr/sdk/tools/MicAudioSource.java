/*
 * Captures 16-bit mono PCM from the microphone on its own thread and pushes each chunk into an
 * AudioEncoder with a microsecond timestamp. It registers itself as the encoder's listener, so
 * starting or stopping the encoder starts or stops capture. If the buffer size query fails or the
 * recorder does not initialize, the thread exits without encoding anything.
 */
package com.htc.vr.sdk.tools;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class MicAudioSource implements Encoder.StatusListener {

    private static final String TAG = MicAudioSource.class.getSimpleName();
    private static final boolean DEBUG = false;

    private AtomicBoolean quit = new AtomicBoolean(false);

    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private AudioEncoder mEncoder;

    private long prePts = 0;
    private long offestPts = 0;

    private Thread mThread = new Thread() {
        @Override
        public void run() {
            // Urgent audio priority helps reads keep up with the hardware so samples are not
            // dropped.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            int min_buffer_size = AudioRecord.getMinBufferSize(AudioEncoder.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (min_buffer_size == AudioRecord.ERROR_BAD_VALUE) {
                Log.e(TAG, "Recording parameters are not supported by hardware.");
                return;
            }

            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, AudioEncoder.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min_buffer_size);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                Log.d(TAG, "Audio record not initialized.");
                return;
            }

            // Each read fills at most 1024 bytes, which is 512 16-bit samples.
            final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(1024);
            audioRecord.startRecording();
            try {
                while (!quit.get()) {
                    byteBuffer.clear();
                    // Returns the byte count read or a negative error code; read does not move the
                    // buffer's position.
                    int size = audioRecord.read(byteBuffer, byteBuffer.capacity());
                    if (size > 0) {
                        // Position to size and then flip gives position 0 and limit size, so
                        // encode copies exactly the bytes read.
                        byteBuffer.position(size);
                        byteBuffer.flip();
                        // Blocks until the encoder takes the chunk or stops recording.
                        mEncoder.encode(byteBuffer, size, getPTSUs());
                    }
                }
            } finally {
                // The microphone is let go even when encoding fails.
                audioRecord.stop();
                audioRecord.release();
            }

            Log.d(TAG, "Audio record released.");
        }
    };

    public MicAudioSource(AudioEncoder encoder) {
        mEncoder = encoder;
        mEncoder.setListener(this);
    }

    public final void stop() {
        Log.d(TAG, "stop");
        quit.set(true);
    }

    public void start() {
        Log.d(TAG, "start");
        // The thread can be started only once, so capture cannot restart on the same instance.
        mThread.start();
    }

    /**
     * Subtracts offestPts from the clock in microseconds; if the result falls below prePts, the
     * offset is lowered by the gap. For example, prePts 500 and result 480 give a diff of 20, so
     * the offset drops by 20 and 500 is returned.
     */
    protected long getPTSUs() {
        long result = System.nanoTime() / 1000L - offestPts;
        // keep timestamps from going backwards
        if (result < prePts) {
            long diff = prePts - result;
            offestPts -= diff;
            result += diff;
        }
        return result;
    }

    @Override
    public void onStart() {
        start();
    }

    @Override
    public void onStop() {
        stop();
    }
}
