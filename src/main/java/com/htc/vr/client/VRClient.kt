/*
 * Binds to a remote client service and wraps the resulting interface. bindAsync binds with the
 * application context and resolves the binder. It then either builds a VRClient that owns the
 * binding, or closes the binding and completes with null. The client's managers are created lazily
 * on first access. The camera and service managers come from remote calls, and the hmd, profile
 * and hand managers are derived from the service manager. close releases the camera manager,
 * unlinks the death recipient and closes the binding, in that order.
 */
package com.htc.vr.client

import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.RemoteException
import com.htc.vr.core.AsyncServiceBinding
import com.htc.vr.core.IVRCameraManager
import com.htc.vr.core.IVRClient
import com.htc.vr.core.IVRServiceManager
import com.htc.vr.core.Logger
import com.htc.vr.core.ReflectionHelper
import java.util.concurrent.CompletableFuture

class VRClient private constructor(private val mService: IVRClient, private val mBinding : AsyncServiceBinding) : AutoCloseable {
    val binder: IBinder = mService.asBinder()
    private val mDeathRecipient = IBinder.DeathRecipient {
        Logger.e("[VRClient] detect server binderDied")
    }
    /**
     * A RemoteException yields null, and lazy caches that null, so later reads do not retry the
     * remote call.
     */
    val serviceManager by lazy { try { mService.serviceManager?.let { VRServiceManager(it) } } catch (e : RemoteException) { Logger.e("[VRClient] server is dead") ; null } }
    val cameraManager by lazy { try { mService.cameraManager?.let { VRCameraManager(it) } } catch (e : RemoteException) { Logger.e("[VRClient] server is dead") ; null } }
    /**
     * Null whenever serviceManager is null, including after its remote fetch failed.
     */
    val hmdManager by lazy { serviceManager?.let { VRHmdManager(it) } }
    val profileManager by lazy { serviceManager?.let { VRDevProfileManager(it) } }
    val handManager by lazy { serviceManager?.let { VRHandManager(it) } }

    init {
        try {
            // If the server is already dead this throws; the exception is only logged and the
            // client is still constructed.
            binder.linkToDeath(mDeathRecipient, 0)
        }
        catch (e : RemoteException) {
            Logger.e("[VRClient] server is dead during init", e)
        }
    }
    override fun close() {
        // Reading cameraManager here initializes it if it was never accessed, which makes a remote
        // call.
        cameraManager?.close()
        binder.unlinkToDeath(mDeathRecipient, 0)
        mBinding.close()
    }

    companion object {
        @JvmStatic
        fun bindAsync(context : Context): CompletableFuture<VRClient?> {
            val binding = AsyncServiceBinding.bindAsync(context.applicationContext,
                Intent().setClassName("com.htc.vr.core.server", "com.htc.vr.core.server.VRClientService"))
            return binding.future
                .thenApply { binder ->
                    // Resolves the binder through the interface's Stub.asInterface after checking its descriptor
                    val service: IVRClient? = with(ReflectionHelper) { binder?.toInterface<IVRClient>() }
                    if (service != null) {
                        VRClient(service, binding)
                    } else {
                        // No VRClient will own this binding, so it must be closed here.
                        binding.close()
                        null
                    }
                }
        }
    }

}
