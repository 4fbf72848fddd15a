/*
 * Asynchronously acquires the profile service by its interface name and wraps it in a VRDevProfile
 * whose close releases that same service. The future completes with null when acquisition or
 * conversion returns null.
 */
package com.htc.vr.client

import com.htc.vr.component.IVRDevProfile
import com.htc.vr.core.ReflectionHelper
import java.util.concurrent.CompletableFuture

class VRDevProfileManager(internal val mServiceManager: VRServiceManager) {
    fun acquireFirstAsync(): CompletableFuture<VRDevProfile?> {
        // Without an executor argument this runs on the common ForkJoinPool, off the caller's
        // thread.
        return CompletableFuture.supplyAsync {
            val service: IVRDevProfile? = mServiceManager.acquireService(IVRDevProfile::class.java.canonicalName!!)
                .let { with(ReflectionHelper) { it?.toInterface<IVRDevProfile>() } }
            if (service != null) {
                VRDevProfile(service) { mServiceManager.releaseService(service) }
            } else null
        }
    }
}
