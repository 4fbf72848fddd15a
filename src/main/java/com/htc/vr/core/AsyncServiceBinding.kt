/*
 * Binds to an Android service via the application context and reports the result through futures.
 * future completes with the service binder once connected, or with null if bindService refuses or
 * the binding is released first. futureDisconnected completes when the connection is lost, and
 * close or unbind end the connection.
 */
package com.htc.vr.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import java.util.concurrent.CompletableFuture

class AsyncServiceBinding private constructor(private val appContext: Context) : AutoCloseable {
    val future = CompletableFuture<IBinder?>()
    val futureDisconnected = CompletableFuture<Unit>()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Logger.i("[AsyncServiceBinding] onServiceConnected: name=$name, binder=$service, binding=${this@AsyncServiceBinding}")
            // A CompletableFuture completes only once, so a binder delivered after a reconnect
            // does not reach callers of future.
            future.complete(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Logger.i("[AsyncServiceBinding] onServiceDisconnected: name=$name, binding=${this@AsyncServiceBinding}")
            futureDisconnected.complete(Unit)
        }
    }

    companion object {
        fun bindAsync(context: Context, intent: Intent): AsyncServiceBinding {
            val applicationContext = context.applicationContext
            return AsyncServiceBinding(applicationContext).apply {
                Logger.i("[AsyncServiceBinding] bindAsync: intent=$intent, binding=$this")
                if (!applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    Logger.i("[AsyncServiceBinding] failed to bind service: $intent")
                    // Completes with null so that anyone waiting on future does not block when
                    // bindService refuses the request.
                    future.complete(null)
                }
            }
        }

        fun unbind(context: Context, binding: AsyncServiceBinding) {
            Logger.i("[AsyncServiceBinding] unbind: binding=$binding")
            // Releases anyone still waiting on future before unbinding; if future already holds a
            // binder, this call changes nothing.
            binding.future.complete(null)
            context.applicationContext.unbindService(binding.connection)
        }
    }

    override fun close() = unbind(appContext, this)
}
