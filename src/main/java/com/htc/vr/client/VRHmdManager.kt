/*
 * Acquires an IVRHmd asynchronously and wraps it in a VRHmd whose close hands that service back to
 * the manager; the future holds null when no service is returned.
 */
package com.htc.vr.client

import com.htc.vr.component.IVRHmd
import java.util.concurrent.CompletableFuture

class VRHmdManager(private val mServiceManager : VRServiceManager) {
    fun acquireFirstAsync() : CompletableFuture<VRHmd?> {
        return CompletableFuture.supplyAsync {
            val hmd = mServiceManager.acquireService<IVRHmd>()
            if (hmd != null) {
                VRHmd(hmd) {
                    mServiceManager.releaseService(hmd)
                }
            }
            else {
                null
            }
        }
    }
}
