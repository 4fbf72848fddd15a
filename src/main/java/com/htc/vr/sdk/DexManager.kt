/*
 * Loads code shipped as assets by copying each asset into the app's files directory and building a
 * DexClassLoader over the copy. One loader is cached per asset path, optimized output goes under
 * cache/dexopt, and the parent loader is this class's own loader.
 */
package com.htc.vr.sdk

import android.content.Context
import android.util.Log
import com.htc.vr.core.VRAssetManager
import dalvik.system.DexClassLoader
import java.io.File
import java.io.FileOutputStream

class DexManager(private val mContext: Context, private val mAssetManager: VRAssetManager) {

    private val mMap = mutableMapOf<String, DexClassLoader>()

    fun load(path: String): DexClassLoader? {
        // Only successful loads are cached, so a missing asset or a failed copy is retried on
        // every call.
        return mMap[path] ?: createClassLoader(path)?.also {
            mMap[path] = it
        }
    }

    private fun createClassLoader(path: String): DexClassLoader? {
        val input = mAssetManager.open(path) ?: return null
        input.use {
            // The asset path is reused as the relative path under filesDir, so any directories it
            // names are created on the next lines.
            val file = File(mContext.filesDir, path)
            val dir = File(mContext.cacheDir, "dexopt")
            dir.mkdirs()
            val output = try {
                file.parentFile.mkdirs()
                FileOutputStream(file)
            } catch (e: Exception) {
                Log.e(TAG, "failed to create output file: $path", e)
                return null
            }
            output.use {
                input.copyTo(it)
            }
            return DexClassLoader(file.absolutePath, dir.absolutePath, null, this.javaClass.classLoader)
        }
    }
}
