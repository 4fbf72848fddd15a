package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

/**
 * @hide
 */
public class VRAudioManager {
    /**
     * Alarm volume saved in onResume and written back in onPause. If onPause runs without an
     * earlier onResume, the alarm stream is set to 0.
     */
    private int mAlarmVolume;
    private AudioManager mAudioManager;
    private Context mContext;
    private String TAG = "VRAudioManager";

    // Don't show mute and volume UI.
    public static final int FLAG_FROM_KEY = 1 << 12;

    // Handler for notifying volume changes
    private int volumeEventCount = 0;
    private boolean isVolumeNotifyRunning = false;
    private Handler mHandler = new Handler();

    /**
     * The context must be an Activity, because onCreate casts it to one.
     */
    public VRAudioManager(Context context) {
        mContext = context;
    }

    /**
     * Called when the activity is created.
     */
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        // onResume, onPause and the volume key path all use mAudioManager, so onCreate must run
        // before any of them.
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Called when the activity is resumed.
     */
    public void onResume() {
        Log.d(TAG, "onResume");

        // Save and mute the alarm stream
        mAlarmVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
        );
    }

    /**
     * Called when the activity is paused.
     */
    public void onPause() {
        Log.d(TAG, "onPause");

        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, mAlarmVolume,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
        );
    }

    /**
     * Called when the activity is destroyed.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }

    public void onStart() {

    }

    public void onStop() {

    }

    /**
     * Called when dispatchKeyEvent.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "dispatchKeyEvent");

        int keyCode = event.getKeyCode();
        int action = event.getAction();

        // Only a volume key press is reported as consumed; key-up events and other keys go on to
        // the normal handling.
        if (action == KeyEvent.ACTION_DOWN) {
            return interceptVolumeKeyevent(keyCode, event);
        }
        return false;
    }

    /**
     * Called when interceptVolumeKeyevent.
     * Handles Volume Key event in VR mode:
     * 1. Don't show mute and volume UI.
     * 2. Broadcast the current volume.
     */
    public boolean interceptVolumeKeyevent(int keyCode, KeyEvent event) {

        boolean needUpdateVolume = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                Log.d(TAG, "Consume Key : volume-up");
                mAudioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE,
                        FLAG_FROM_KEY
                );
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Log.d(TAG, "Consume Key : volume-down");
                mAudioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER,
                        FLAG_FROM_KEY
                );
                break;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                Log.d(TAG, "Consume Key : mute");
                mAudioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_TOGGLE_MUTE,
                        FLAG_FROM_KEY
                );
                break;
            default:
                needUpdateVolume = false;
        }
        if (needUpdateVolume) {
            //every time press volumeKey, modifying count of VolumeEvent.
            modifyingEventCOunt(true);

            //start notify current volume.
            if (!isVolumeNotifyRunning) {
                Log.d(TAG, "interceptVolumeKeyevent: start VolumeChanger");
                // isVolumeNotifyRunning only becomes true once the runnable runs, so presses
                // before that can post it again. run() removes the extra copies.
                mHandler.post(mVolumeChangeRunnable);
            }
        }

        return needUpdateVolume;
    }

    private Runnable mVolumeChangeRunnable = new Runnable() {

        @Override
        public void run() {
            // Each pass takes one pending event, broadcasts, and reschedules itself 200 ms later.
            // It stops on the first pass that finds the count at 0. For example, three quick
            // presses give broadcasts at 0, 200 and 400 ms, and the loop stops at 600 ms.
            if (volumeEventCount <= 0) {
                isVolumeNotifyRunning = false;
                Log.d(TAG, "Stop VolumeChanger.");
            } else {
                isVolumeNotifyRunning = true;
                //always remove others to prevent from volume changer too much
                mHandler.removeCallbacks(mVolumeChangeRunnable);
                modifyingEventCOunt(false);
                notifyVolumeChange();
                Log.d(TAG, "Handle Volume Event. ");
                //time for delay
                mHandler.postDelayed(mVolumeChangeRunnable, 200);
            }
        }
    };

    /**
     * Called when notify volume changed
     * Broadcasts the current volume value.
     */
    private void notifyVolumeChange() {
        int currentVolume = getCurrentVolume();
        Log.d(TAG, "notifyVolumeChange : " + currentVolume);

        Intent intent = new Intent();
        // The broadcast carries the stream type (STREAM_MUSIC) and the music volume index read
        // after the adjustment.
        intent.setAction("com.htc.vr.core.server.notification.service.receiver");
        intent.putExtra("volume_type", AudioManager.STREAM_MUSIC);
        intent.putExtra("volume_value", currentVolume);

        mContext.sendBroadcast(intent);
    }

    private int getCurrentVolume() {
        int Volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        Log.d(TAG, "CurrentMusicVolume: " + Volume);

        return Volume;
    }

    /**
     * The count stays within 0..3. Presses beyond 3 pending events are dropped, and a decrement at
     * 0 does nothing.
     */
    private synchronized void modifyingEventCOunt(boolean isAdd) {
        if (isAdd && volumeEventCount < 3) {//restrict Max volume event to 3
            volumeEventCount++;
        } else if (!isAdd && volumeEventCount > 0) {
            volumeEventCount--;
        }
        Log.d(TAG, "modifyingEventCOunt:  VolumeEventCount = " + volumeEventCount);
    }
}
