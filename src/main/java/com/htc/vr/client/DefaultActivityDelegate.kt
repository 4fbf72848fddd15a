/*
 * Provides a do-nothing ActivityDelegate so that subclasses override only the callbacks they need,
 * as MainActivityDelegate does for lifecycle and input. Every lifecycle, window and memory
 * callback has an empty body, and every Boolean key, touch, trackball, motion and accessibility
 * hook returns false. The class is open and holds no state, so its calls may come in any order and
 * any number of times.
 */
package com.htc.vr.client

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import com.htc.vr.client.abi.ActivityDelegate

open class DefaultActivityDelegate : ActivityDelegate {
    /**
     * The two onCreate overloads are separate; a subclass overriding one still gets the empty body
     * for the other.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
    }

    override fun onNewIntent(intent: Intent) {
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
    }

    /**
     * As with onCreate and onPostCreate, the one- and two-argument overloads here are independent
     * no-ops.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
    }

    override fun onPostCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
    }

    override fun onStart() {
    }

    override fun onRestart() {
    }

    override fun onLowMemory() {
    }

    override fun onPostResume() {
    }

    override fun onWindowAttributesChanged(params: WindowManager.LayoutParams) {
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
    }

    override fun onAttachedToWindow() {
    }

    override fun onTrimMemory(level: Int) {
    }

    override fun onDetachedFromWindow() {
    }

    override fun onStop() {
    }

    override fun onDestroy() {
    }

    override fun onPause() {
    }

    override fun onResume() {
    }

    override fun onUserInteraction() {
    }

    /**
     * The default back handling is empty; MainActivityDelegate replaces it to finish its activity.
     */
    override fun onBackPressed() {
    }

    override fun onUserLeaveHint() {
    }

    /**
     * Every key hook below returns false, which under the Activity convention these signatures
     * mirror reports the event as not handled.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    override fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent): Boolean {
        return false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    /**
     * Dispatch hooks likewise return false for every event, including touch, trackball and generic
     * motion.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return false
    }

    override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
        return false
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

    override fun dispatchTrackballEvent(ev: MotionEvent): Boolean {
        return false
    }

    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
        return false
    }

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent): Boolean {
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    override fun onTrackballEvent(event: MotionEvent): Boolean {
        return false
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        return false
    }

    /**
     * Saving state writes nothing into outState, and a null bundle is accepted.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
    }

    override fun onSaveInstanceState(outState: Bundle?, outPersistentState: PersistableBundle?) {
    }
}
