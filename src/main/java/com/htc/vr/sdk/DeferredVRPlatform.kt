/*
 * Records lifecycle and configuration calls as closures so they can be applied later to another
 * VRPlatformInterface. Each recording method first checks that it runs on the main looper, then
 * appends a lambda that captures its arguments; execute runs those lambdas against the given
 * platform and then empties the list. Screen recording, screenshots, fade-out and key or touch
 * input are not recorded: they do nothing or return false at once. The one list is the only state,
 * and it is shared by all recording methods and execute.
 */
package com.htc.vr.sdk

import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceView
import android.view.View

/**
 * Queues platform calls made on the main thread and replays them, in order, on a real platform via [execute].
 */
internal class DeferredVRPlatform : VRPlatformInterface {
    /**
     * Entries keep call order; for example onWindowFocusChanged(true) then onPause() replays as
     * it.onWindowFocusChanged(true) followed by it.onPause().
     */
    private val mCommands = ArrayList<(platform: VRPlatformInterface) -> Unit>()

    /**
     * execute itself has no main-thread check, unlike the recording methods.
     */
    fun execute(platform: VRPlatformInterface) {
        for (command in mCommands) {
            command(platform)
        }
        // Clearing after the loop means a second execute, even on a different platform, replays
        // nothing.
        mCommands.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // check throws IllegalStateException off the main thread, so nothing is queued from a
        // background thread.
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add { it.onCreate(savedInstanceState) }
    }

    override fun onStart() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add { it.onStart() }
    }

    override fun onResume() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add { it.onResume() }
    }

    override fun onPause() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add { it.onPause() }
    }

    override fun onStop() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add { it.onStop() }
    }

    override fun onDestroy() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add { it.onDestroy() }
    }

    override fun onOverlayDestroy() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add { it.onOverlayDestroy() }
    }

    override fun onLowMemory() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add { it.onLowMemory() }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add { it.onWindowFocusChanged(hasFocus) }
    }

    override fun setPresentView(view: View?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add { it.setPresentView(view) }
    }

    override fun closeVrActivity() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add { it.closeVrActivity() }
    }

    override fun onVrEnvironmentVerifyCompleted(hasExternalDisplay: Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add { it.onVrEnvironmentVerifyCompleted(hasExternalDisplay) }
    }

    override fun setUsingRenderBaseActivity(usingRenderBaseActivity: Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add { it.setUsingRenderBaseActivity(usingRenderBaseActivity) }
    }

    /**
     * Not queued, so the platform passed to execute never receives this index.
     */
    override fun setFadeOutEnable(index: Int) {
    }

    /**
     * The surface is neither used nor kept, and false is returned without any recording.
     */
    override fun startScreenRecord(surface: Surface, type: Int): Boolean {
        return false
    }

    override fun stopScreenRecord() {
    }

    override fun takeScreenshot(type: Int): Boolean {
        return false
    }

    override fun registerMirrorScreenSettingCallback(callback: VRMiracastConnector.Callback?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add { it.registerMirrorScreenSettingCallback(callback) }
    }

    override fun setCustomContextSurfaceType(customContextSurfaceType: Int) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add { it.setCustomContextSurfaceType(customContextSurfaceType) }
    }

    override fun hookUnitySurface(view: SurfaceView?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add { it.hookUnitySurface(view) }
    }

    override fun hookNativeSurface(nativeSurface: SurfaceView?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add { it.hookNativeSurface(nativeSurface) }
    }

    /**
     * The lambda holds the Bundle reference, not a copy, so changes made to it before execute are
     * what the platform sees.
     */
    override fun onConfigChanged(data: Bundle) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add { it.onConfigChanged(data) }
    }

    override fun onPostPause() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands.add { it.onPostPause() }
    }

    /**
     * These three input methods return false, which under Android's convention reports the event
     * as not consumed, and they queue nothing.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        return false
    }
}
