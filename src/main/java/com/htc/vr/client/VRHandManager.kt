/*
 * Hands out gesture and tracking clients asynchronously on the common ForkJoin pool. Each method
 * acquires the service by its interface's canonical name and converts the binder through
 * ReflectionHelper. It then wraps the result in a client whose close() returns that same service
 * to the manager.
 */
package com.htc.vr.client

import com.htc.vr.core.IVRHandGestureManager
import com.htc.vr.core.IVRHandTrackerManager
import com.htc.vr.core.ReflectionHelper
import java.util.concurrent.CompletableFuture

class VRHandManager(private val mServiceManager: VRServiceManager) {

    fun acquireHandGestureAsync(listener: VRHandGesture.Listener): CompletableFuture<VRHandGesture> {
        return CompletableFuture.supplyAsync {
            // The interface's canonical class name is the lookup key for the service manager.
            val serviceName = IVRHandGestureManager::class.java.canonicalName!!
            val serviceBinder = mServiceManager.acquireService(serviceName)

            val vrService = ReflectionHelper.getInterface<IVRHandGestureManager>(serviceBinder)

            // If getInterface yields null, no client is built and the future completes with null.
            vrService?.let {
                VRHandGesture(
                    vrService,
                    listener
                ) { mServiceManager.releaseService(vrService) }
            }
        }
    }

    /**
     * Follows the same flow as the gesture method, for the tracker interface.
     */
    fun acquireHandTrackingAsync(listener: VRHandTracking.Listener): CompletableFuture<VRHandTracking> {
        return CompletableFuture.supplyAsync {
            val serviceName = IVRHandTrackerManager::class.java.canonicalName!!
            val serviceBinder = mServiceManager.acquireService(serviceName)

            val vrService = ReflectionHelper.getInterface<IVRHandTrackerManager>(serviceBinder)

            vrService?.let {
                VRHandTracking(
                    vrService,
                    listener
                ) { mServiceManager.releaseService(vrService) }
            }
        }
    }
}
