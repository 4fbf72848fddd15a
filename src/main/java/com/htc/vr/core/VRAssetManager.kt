/*
 * Wraps the IVRAssetManager binder so that a dead remote process gives a fallback instead of an
 * exception: list returns an empty array and open returns null.
 */
package com.htc.vr.core

import android.os.RemoteException
import android.util.Log
import java.io.InputStream

class VRAssetManager(private val mBinder: IVRAssetManager) {
    fun list(path: String): Array<String> {
        return try {
            Log.d("VRCORE", "call IVRAssetManager::list")
            mBinder.list(path)
        } catch (ex: RemoteException) {
            Log.w("VRCORE", "remote is dead", ex)
            arrayOf()
        }

    }

    /**
     * Null also comes back when the remote returns no descriptor; the caller must close any stream
     * it gets.
     */
    fun open(fileName: String): InputStream? {
        return try {
            Log.d("VRCORE", "call IVRAssetManager::open")
            mBinder.open(fileName)?.createInputStream()
        } catch (ex: RemoteException) {
            Log.w("VRCORE", "remote is dead", ex)
            null
        }

    }
}
