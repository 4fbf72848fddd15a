/*
 * Checks for and downloads a newer client module from a bootstrap service in another package.
 * updateAsync binds to that service, gets its client update service and hands it to checkUpdate.
 * checkUpdate sends the host's and this module's version codes and names, and if the service says
 * yes it copies the served APK into the module directory's update folder. Every outcome ends as a
 * Boolean future: true only when a file was written, and false when the service is absent, reports
 * no update or any step throws. The binding is released after either outcome.
 */
package com.htc.vr.client

import android.content.Intent
import android.content.res.AssetFileDescriptor
import com.htc.vr.core.AsyncServiceBinding
import com.htc.vr.core.BuildConfig
import com.htc.vr.core.IVRBootstrapService
import com.htc.vr.core.IVRClientUpdateService
import java.io.File
import java.util.concurrent.CompletableFuture

internal class ClientModuleUpdater(private val mConfig: MainClientModule.Config) {
    fun updateAsync(): CompletableFuture<Boolean> {
        val intent = Intent()
                .setClassName("com.htc.vr.core.server", "com.htc.vr.core.server.VRBootstrapService")
        val asyncServiceBinding = AsyncServiceBinding.bindAsync(mConfig.applicationContext, intent)
        return asyncServiceBinding.future.thenApplyAsync { binder ->
            val updateService = IVRBootstrapService.Stub.asInterface(binder)?.clientUpdateService
            // Covers both a null binder interface and a service that exposes no update service.
            if (updateService == null) {
                Logger.i("client update service is not available: $intent")
                return@thenApplyAsync false
            }
            // Only the check and the copy are timed, not the bind.
            val start = System.currentTimeMillis()
            val updated = checkUpdate(updateService)
            val elapsed = System.currentTimeMillis() - start
            if (updated) {
                Logger.i("(ClientModuleUpdater) update completed in ${elapsed}ms")
            } else {
                Logger.i("(ClientModuleUpdater) no update available")
            }
            return@thenApplyAsync updated
        }.exceptionally { ex->
            Logger.w("(ClientModuleUpdater) failed to update client module: ${ex.cause}")
            // Turns a failed bind or a thrown check into false, so the whenComplete below unbinds
            // on both paths.
            return@exceptionally false
        }.whenComplete { _, _ ->
            AsyncServiceBinding.unbind(mConfig.applicationContext, asyncServiceBinding)
        }
    }

    private fun checkUpdate(service: IVRClientUpdateService): Boolean {
        if (!service.checkUpdate(
                        mConfig.hostVersionCode, mConfig.hostVersionName,
                        BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME
                )) {
            return false
        }

        val dir = File(mConfig.moduleDir, "update").apply { mkdirs() }
        val updateFile = File(dir, "client-module.apk")
        (service.openUpdateApk() as AssetFileDescriptor).use { asset ->
            // the input stream is released together with the descriptor
            val input = asset.createInputStream()
            // Opening the output stream truncates any earlier client-module.apk, so each update
            // replaces the previous file.
            updateFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }

        return true
    }
}
