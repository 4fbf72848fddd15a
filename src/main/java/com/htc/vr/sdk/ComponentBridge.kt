/*
 * Connects a VRClient's hand tracking, hand gesture and profile components to native code through
 * long handles returned by JNI calls. On construction the bridge requests the tracking and gesture
 * components asynchronously. Each component that arrives is wrapped in a JniModuleImpl subclass
 * and registered natively. When a component's closed future completes, its handle is freed and the
 * component is requested again. Native code drives the wrappers through start, stop and getBuffer,
 * which run start and stop on a per-module handler thread and use a shared active future to decide
 * whether buffers and events are delivered.
 */
package com.htc.vr.sdk

import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.RemoteException
import com.htc.vr.DevProfile
import com.htc.vr.client.Logger
import com.htc.vr.client.VRClient
import com.htc.vr.client.VRHandGesture
import com.htc.vr.client.VRHandManager
import com.htc.vr.client.VRHandTracking
import com.htc.vr.core.IComponentClient
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture

class ComponentBridge(val vrClient: VRClient) : AutoCloseable {
    companion object {
        @JvmStatic
        external fun nativePushEvent(event: Int, timestamp: Long)
    }

    private external fun nativeSetHandTracking(module: IComponentClient): Long
    private external fun nativeFreeHandTracking(ptr: Long)
    private external fun nativeSetHandGesture(module: IComponentClient): Long
    private external fun nativeFreeHandGesture(ptr: Long)

    private external fun nativeSetProfile(values: DevProfile): Long
    private external fun nativeFreeProfile(ptr: Long)

    internal val TAG = javaClass.simpleName

    /**
     * Both listeners forward to whichever module is current at the time; events that arrive before
     * the module is assigned, or after it is cleared, are dropped by the null-safe call.
     */
    val gestureListener: VRHandGesture.Listener
    val trackingListener: VRHandTracking.Listener

    /**
     * A value of 0 means no native handle is held; it is set from nativeSetHandTracking and reset
     * to 0 after each free.
     */
    var handTrackingPtr: Long = 0L
    var handTracking: HandTrackingJniModule? = null

    var handGesturePtr: Long = 0L
    var handGesture: HandGestureJniModule? = null

    var profilePtr: Long = 0L

    init {
        gestureListener = object :VRHandGesture.Listener{
            override fun onNotify(event: Int, timestamp: Long) {
                handGesture?.pushEvent(event, timestamp)
            }
        }
        trackingListener = object: VRHandTracking.Listener{
            override fun onNotify(event: Int, timestamp: Long) {
                handTracking?.pushEvent(event, timestamp)
            }
        }
        // The death recipient only logs, so no handle or module is released when the client's
        // process dies.
        vrClient.binder.linkToDeath(object: IBinder.DeathRecipient {
            override fun binderDied() {
                Logger.d("$TAG VRClient is death.")
            }
        }, 0)
        val handManager = vrClient.handManager
        if (handManager != null) {
            initHandTracking(handManager)
            initHandGesture(handManager)
        }
        val profileManager = vrClient.profileManager
        if (profileManager != null) {
            // If acquireFirstAsync returns null, or completes with null, profilePtr stays 0;
            // otherwise it is assigned on whatever thread completes the future.
            profileManager.acquireFirstAsync()?.thenAccept {
                if (null != it) {
                    profilePtr = nativeSetProfile(it.load())
                }
            }
        }
    }

    internal fun initHandTracking(handManager: VRHandManager) {
        handManager.acquireHandTrackingAsync(trackingListener).thenAccept {
            Logger.d("[$TAG] acquireHandTrackingAsync thenAccept$it")
            if (null != it) {
                Logger.d("[$TAG] acquireHandTrackingAsync thenAccept$it")
                handTracking = HandTrackingJniModule(it).apply {
                    Logger.d("[${this@ComponentBridge.TAG}] HandTrackingJniModule apply")
                    // Inside apply, this is the new module, so native code receives the wrapper as
                    // its IComponentClient rather than the remote component.
                    handTrackingPtr = nativeSetHandTracking(this)
                    Logger.d("[${this@ComponentBridge.TAG}] handTrackingPtr=$handTrackingPtr")
                }
                it.closed.thenAccept {
                    // After the bridge has closed, the handle is already freed and nothing is
                    // requested again.
                    if (handTracking == null) return@thenAccept
                    nativeFreeHandTracking(handTrackingPtr)
                    handTrackingPtr = 0L
                    handTracking?.close()
                    handTracking = null
                    // Each new acquire registers its own closed callback, so the re-request cycle
                    // repeats for as long as the client still returns a hand manager.
                    vrClient.handManager?.also { initHandTracking(it) }
                }
            }
        }
    }

    internal fun initHandGesture(handManager: VRHandManager){
        handManager.acquireHandGestureAsync(gestureListener).thenAccept {
            Logger.d("[$TAG] acquireHandGestureAsync thenAccept$it")
            if(null != it) {
                Logger.d("[$TAG] acquireHandGestureAsync thenAccept$it")
                handGesture = HandGestureJniModule(it).apply {
                    Logger.d("[${this@ComponentBridge.TAG}] HandGestureJniModule apply")
                    handGesturePtr = nativeSetHandGesture(this)
                    Logger.d("[${this@ComponentBridge.TAG}] handGesturePtr=$handGesturePtr")
                }
                it.closed.thenAccept {
                    // A null module here means close already freed the handle, so freeing again
                    // and re-acquiring are skipped.
                    if (handGesture == null) return@thenAccept
                    nativeFreeHandGesture(handGesturePtr)
                    handGesturePtr = 0L

                    handGesture?.close()
                    handGesture = null
                    vrClient.handManager?.also { initHandGesture(it) }
                }
            }
        }
    }

    /**
     * Each pointer is passed as it currently is. It may still be 0 if its acquire never completed.
     * The handles are cleared and the modules closed, which stops their remote components.
     */
    override fun close() {
        // Native handles are freed before the modules close, and the modules are set to null so
        // that later closed callbacks return early.
        nativeFreeHandGesture(handGesturePtr)
        handGesturePtr = 0L
        nativeFreeHandTracking(handTrackingPtr)
        handTrackingPtr = 0L
        nativeFreeProfile(profilePtr)
        profilePtr = 0L
        handGesture?.close()
        handGesture = null
        handTracking?.close()
        handTracking = null
    }

    /**
     * fnNotifyAbnormal calls nativePushEvent directly, so it does not pass through the active
     * check that pushEvent applies.
     */
    class HandTrackingJniModule(val remote: VRHandTracking) : JniModuleImpl(
            fnStart = { remote.start() },
            fnStop = { remote.stop() },
            fnGetBuffer = { remote.getBuffer() },
            fnNotifyAbnormal = { nativePushEvent(31101, System.currentTimeMillis()) })

    class HandGestureJniModule(val remote: VRHandGesture): JniModuleImpl(
            fnStart = {remote.start()},
            fnStop = {remote.stop()},
            fnGetBuffer = {remote.getBuffer()},
            fnNotifyAbnormal = { nativePushEvent(31001, System.currentTimeMillis()) })

    open class JniModuleImpl (private val fnStart: () -> Boolean,
                              private val fnStop: () -> Unit,
                              private val fnGetBuffer: () -> ByteBuffer?,
                              internal val fnNotifyAbnormal: () -> Unit) : IComponentClient, AutoCloseable{
        // Set only by start(); while it is false, stop and the activity lifecycle hooks do
        // nothing.
        private var callByNative = false
        internal val TAG = javaClass.simpleName

        // Created and started on first use; close reaches it through quitSafely and so creates the
        // thread even if no work was ever posted.
        private val mThread by lazy {
            HandlerThread(javaClass.simpleName + "Wrorker")
                    .apply { start() }
        }

        internal val mHandler by lazy {
            Handler(mThread.looper)
        }

        // Incomplete means no start has run since the last stop; once completed, it holds the
        // result of that start. scheduleStop replaces it with a fresh future.
        private var active = CompletableFuture<Boolean>()


        override fun start(): Boolean {
            Logger.d("[$TAG] start +")
            // get() blocks the caller until the handler thread has run the posted start. Calling
            // this from that thread would wait on work queued behind itself.
            callByNative = scheduleStart().get()
            Logger.d("[$TAG] start - return=$callByNative")
            return callByNative
        }

        override fun stop() {
            if (callByNative) {
                scheduleStop()
            }
        }

        override fun getBuffer(): ByteBuffer? {
            return try {
                // active.get() blocks until the pending start completes; a failed start yields
                // null instead of a buffer.
                if(active.get()) fnGetBuffer() else null
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        override fun close() {
            scheduleStop()
            mThread.quitSafely()
            mThread.join()
        }


        private fun scheduleStart(): CompletableFuture<Boolean> {
            Logger.d("[$TAG] scheduleStart +")
            mHandler.post {
                // When a start result already exists, the posted task does nothing and callers
                // receive that earlier result. For example, two start() calls in a row invoke
                // fnStart once.
                if(active.isDone){
                    return@post
                }
                Logger.d("[$TAG] scheduleStart complete + ")
                try {
                    active.complete(fnStart())
                } catch (e: RemoteException) {
                    active.complete(false)
                    e.printStackTrace()
                }
                Logger.d("[$TAG] scheduleStart complete - ")
            }
            Logger.d("[$TAG] scheduleStart -")
            // Returns the future current at this moment; a later scheduleStop swaps the field, but
            // callers keep this instance.
            return active
        }


        @Synchronized
        private fun scheduleStop() {
            Logger.d("[$TAG] scheduleStop +")
            // A stop that arrives before any start has completed is ignored, so that start still
            // completes and leaves the module active.
            if(!active.isDone) return
            // After a failed start, the future is only reset so that the next start retries, and
            // fnStop is not called.
            if(!active.get()) {
                active = CompletableFuture()
                return
            }
            // The swap happens before the post, so getBuffer and pushEvent see an inactive module
            // at once. The stop itself runs after any start already queued.
            active = CompletableFuture()
            mHandler.post {
                try {
                    fnStop()
                } catch (exception: RemoteException) {
                    Logger.e("[$TAG]", exception)
                    exception.printStackTrace()
                }
            }
            Logger.d("[$TAG] scheduleStop -")
        }

        fun onActivityStart() {
            if (callByNative) {
                // The callback runs on the handler thread when the start completes there, or on
                // this thread if a result already existed.
                scheduleStart().thenApply {
                    Logger.d("[$TAG] scheduleStart theApply +")
                    if(!it){
                        Logger.e("[$TAG] restart fail when actvity onStart.")
                        mHandler.post {
                            fnNotifyAbnormal()
                        }
                    }
                    Logger.d("[$TAG] scheduleStart thenApply -")
                }

            }
        }

        fun onActivityStop() {
            if (callByNative) {
                scheduleStop()
            }
        }

        fun pushEvent(event: Int, timestamp: Long) {
            mHandler.post {
                // This runs on the handler thread, after any start posted earlier. Events are
                // dropped unless the latest start has completed true; waiting here would block the
                // start queued behind this event.
                if (active.getNow(false)) {
                    // Events are forwarded only when the latest start has completed true.
                    nativePushEvent(event, timestamp)
                }
            }
        }
    }

    /**
     * Forwards the activity lifecycle to both modules; each acts only if native code previously
     * started it successfully.
     */
    fun onStart()
    {
        handGesture?.onActivityStart()
        handTracking?.onActivityStart()
    }

    fun onStop()
    {
        handGesture?.onActivityStop()
        handTracking?.onActivityStop()
    }
}
