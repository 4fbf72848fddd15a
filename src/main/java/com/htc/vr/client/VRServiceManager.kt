/*
 * Wraps IVRServiceManager to acquire and release services by interface name. A RemoteException
 * becomes a warning log and, when acquiring, a null result. The reified acquireService takes T's
 * canonical class name as the lookup key and converts the returned binder through
 * ReflectionHelper.
 */
package com.htc.vr.client

import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException
import com.htc.vr.core.IVRServiceManager
import com.htc.vr.core.Logger
import com.htc.vr.core.ReflectionHelper

class VRServiceManager(private val mService: IVRServiceManager) {

    fun acquireService(interfaceName : String) : IBinder? {
        try {
            return mService.acquireService(interfaceName)
        }
        catch (e: RemoteException) {
            Logger.w("[VRServiceManager] remote is dead")
        }
        return null
    }

    // Looks up the service by T's interface name and wraps the binder through T's Stub.asInterface
    inline fun <reified T: IInterface> acquireService() : T? {
        val interfaceName = T::class.java.canonicalName
        // canonicalName is null for local or anonymous classes, and !! then throws
        // NullPointerException.
        val binder = acquireService(interfaceName!!)
        return with(ReflectionHelper) {
            if (binder != null) {
                binder.asInterface<T>()
            } else null
        }
    }

    fun releaseService(binder: IBinder) {
        try {
            mService.releaseService(binder)
        }
        catch (e: RemoteException) {
            Logger.w("[VRServiceManager], remote is dead")
        }
    }

    fun releaseService(service: IInterface) {
        // Releasing by interface passes on its underlying binder.
        val binder = service.asBinder()
        releaseService(binder)
    }

}
