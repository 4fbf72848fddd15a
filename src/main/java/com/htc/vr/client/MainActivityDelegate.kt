/*
 * Forwards a host activity's lifecycle, focus, memory, key and touch callbacks to a VR instance
 * built for that activity; other callbacks keep DefaultActivityDelegate's empty behavior.
 */
package com.htc.vr.client

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import com.htc.vr.sdk.VR

internal class MainActivityDelegate(module: MainClientModule, private val mActivity: Activity) : DefaultActivityDelegate() {
    private val mVR = VR(mActivity)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag is set before mVR.onCreate so that call already sees it.
        mVR.isUsingRenderBaseActivity = true
        mVR.onCreate(savedInstanceState)
    }

    override fun onStart() {
        mVR.onStart()
    }

    override fun onResume() {
        mVR.onResume()
    }

    override fun onPause() {
        mVR.onPause()
    }

    override fun onStop() {
        mVR.onStop()
    }

    override fun onDestroy() {
        mVR.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        mVR.onWindowFocusChanged(hasFocus)
    }

    override fun onLowMemory() {
        mVR.onLowMemory()
    }

    /**
     * Back press bypasses VR and finishes the activity directly.
     */
    override fun onBackPressed() {
        mActivity.finish()
    }

    /**
     * Key down, key dispatch and touch dispatch return whatever VR reports, so VR decides whether
     * the event was consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return mVR.onKeyDown(keyCode, event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return mVR.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return mVR.dispatchTouchEvent(ev)
    }
}
