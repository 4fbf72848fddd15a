/*
 * Once per process, copies one bundled asset into the app's code cache directory and then passes
 * that directory's canonical path to native code.
 */
package com.htc.vr.core.jni

import android.content.Context
import java.io.File

object NativeCoreConfig {

    private external fun nativeSetCodeCacheDir(dir: String)

    private var mPrepared = false

    fun prepare(context: Context) {
        if (mPrepared) return
        // The flag is set before the copy, so if the copy throws, later calls still return early.
        mPrepared = true

        val filename = "wavevr/legacy/vr_device_mirror_32"
        context.assets.open(filename).use { src ->
            val destFile = File(context.codeCacheDir, filename)
            // Creates the asset's subdirectories under the code cache so the output stream can
            // open; an existing file is overwritten.
            destFile.parentFile.mkdirs()
            destFile.outputStream().use { dest ->
                src.copyTo(dest)
            }
        }

        nativeSetCodeCacheDir(context.codeCacheDir.canonicalPath)
    }

}
