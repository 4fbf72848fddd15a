/*
 * Records a virtual display into an MP4 file. prepare builds the muxer wrapper, the video encoder
 * and, if enabled, the audio encoder with its microphone source. start attaches the encoder's
 * input surface to a native virtual display through VRPlatform and starts the encoders. pause and
 * resume detach and reattach the display while the encoders keep running, and stop detaches it and
 * finalizes the file. Settings from the setters apply at the next prepare.
 */
package com.htc.vr.sdk.tools;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.htc.vr.sdk.VRPlatform;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * VrRecordAgent is an agent class which is for recording stereo virtual display.
 *
 */
public class VrRecordAgent {

    private static final String TAG = VrRecordAgent.class.getSimpleName();

    /**
     * Handle from nativeVirtualDisplayAdd; positive while a display is attached, 0 otherwise.
     */
    private int mIndex = 0;
    /**
     * Kept so resume reattaches with the mirror type start used.
     */
    private int mMirrorType = 0;
    private VideoEncoder mRecorder;
    private MediaMuxerWrapper mMuxer;

    private String mFileName;
    private int mOutputWidth;
    private int mOutputHeight;
    private int mBitRate;
    private boolean mRecordAudio;

    /**
     * Default when no positive bit rate is set; 8388608 is 8 × 1024 × 1024 bits per second.
     */
    private static final int BIT_RATE = 8388608;

    public VrRecordAgent() {
        // To reset all settings. if you create an instance of VrRecordAgent.
        reset();
    }

    private void setupEnv(Context context) {
        int width = mOutputWidth;
        int height = mOutputHeight;
        // If either dimension is not positive, half the target display size is used, e.g. a
        // 2880×1600 display gives 1440×800.
        if (mOutputWidth <= 0 || mOutputHeight <= 0) {
            Display display = getTargetDisplay(context);
            width = display.getWidth() / 2;
            height = display.getHeight() / 2;
        }

        String outputPath = (mFileName == null || mFileName.isEmpty()) ? getCapturePath() :
                getOutputPath(mFileName);

        int bitRate = mBitRate > 0 ? mBitRate : BIT_RATE;

        mMirrorType = 0;
        try {
            mMuxer = new MediaMuxerWrapper(outputPath);
            mRecorder = new VideoEncoder(mMuxer, width, height, bitRate);
            // The audio encoder and microphone source wire themselves to the muxer and to each
            // other in their constructors, so nothing here keeps a reference.
            if (mRecordAudio) {
                AudioEncoder audioEncoder = new AudioEncoder(mMuxer);
                MicAudioSource micSource = new MicAudioSource(audioEncoder);
            }
            mMuxer.prepare();
        } catch (IOException e) {
            // A null muxer makes start, pause and resume return at once.
            mMuxer = null;
            Log.e(TAG, e.toString());
        }
    }

    private Display getTargetDisplay(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Prefers a presentation display whose name contains Overlay or HDMI, otherwise falls back
        // to the default display.
        Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (displays.length > 0) {
            for(Display display : displays) {
                if (display.getName().contains("Overlay") || display.getName().contains("HDMI")) {
                    return display;
                }
            }
        }
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    private String getCapturePath() {
        // Locale.US keeps the timestamp digits ASCII whatever the device locale.
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        String timeStamp = dataFormat.format(new GregorianCalendar().getTime());
        return getOutputPath("Record_" + timeStamp + ".mp4");
    }

    private String getOutputPath(String fileName) {
        // The name is used as given under the external Movies directory; no extension is added.
        String outputPath = (Environment.getExternalStorageDirectory() + "/"
                + Environment.DIRECTORY_MOVIES + "/" + fileName);
        return outputPath;
    }

    public void setOutputFileName(String name) {
        mFileName = name;
    }

    public void enableAudioRecording(boolean enable) {
        mRecordAudio = enable;
    }

    public void setVideoSize(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public void setBitRate(int bitRate) {
        mBitRate = bitRate;
    }

    public void prepare(Context context) {
        // Does nothing while prepared; after stop, calling it again rebuilds everything with the
        // current settings.
        if (mMuxer != null)
            return;

        setupEnv(context);
    }

    public void start(int mirrorType) {
        if (mIndex > 0) {
            return;
        }

        if (mMuxer == null) {
            return;
        }

        // Recording starts only if the native call returns a positive handle; otherwise mIndex
        // stays non-positive and start may be retried.
        mIndex = VRPlatform.nativeVirtualDisplayAdd(mRecorder.getInputSurface(), mirrorType, 1);
        if (mIndex > 0) {
            mMuxer.startRecording();
            mMirrorType = mirrorType;
        }
    }

    public void pause() {
        if (mIndex <= 0) {
            return;
        }

        if (mMuxer == null) {
            return;
        }

        // Only the display is detached; the encoders and muxer keep running.
        VRPlatform.nativeVirtualDisplayRemove(mIndex);
        mIndex = 0;
    }

    public void resume() {
        if (mIndex > 0) {
            return;
        }

        if (mMuxer == null) {
            return;
        }

        // Reattaches with the saved mirror type without restarting the encoders.
        mIndex = VRPlatform.nativeVirtualDisplayAdd(mRecorder.getInputSurface(), mMirrorType, 1);
    }

    public void stop() {
        if (mIndex > 0) {
            // Detaches the display before stopping the encoders, then drops the muxer so prepare
            // can run again.
            if (mMuxer != null) {
                VRPlatform.nativeVirtualDisplayRemove(mIndex);
            }
            mIndex = 0;
        }

        if (mMuxer != null) {
            mMuxer.stopRecording();
            mMuxer = null;
        }
    }

    public void reset() {
        // Also stops any active recording; the constructor relies on this to start from defaults.
        stop();

        mFileName = null;
        mOutputWidth = 0;
        mOutputHeight = 0;
        mBitRate = 0;
        mRecordAudio = false;
    }
}
