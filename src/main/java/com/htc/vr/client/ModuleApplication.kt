package com.htc.vr.client

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.os.Parcel
import java.io.File

/**
 * Presents the client module as an Application: info and resources point at the module apk, while
 * the application context is supplied later by the host.
 */
internal class ModuleApplication(applicationContext: Context, moduleDir: File) : Application() {

    private lateinit var mProxyApplicationContext: Context
    /**
     * Initialization order matters, because cookResources reads mApplicationInfo, so this property
     * must be set before mResources.
     */
    private val mApplicationInfo = cookApplicationInfo(applicationContext, moduleDir)
    private val mResources = cookResources(applicationContext)

    /**
     * Sets the context returned by getApplicationContext().
     */
    fun attachProxyApplicationContext(proxyApplicationContext: Context) {
        mProxyApplicationContext = proxyApplicationContext
    }

    /**
     * Take application info from host application, reset source dir and public
     * source dir pointing to the client module.
     */
    private fun cookApplicationInfo(applicationContext: Context, moduleDir: File): ApplicationInfo {
        val applicationInfo = applicationContext.applicationInfo
        val info = cloneApplicationInfo(applicationInfo)
        val file = File(moduleDir, "client-module.apk")
        // Both dirs must name the module apk so that resources load from it rather than from the
        // host apk.
        info.sourceDir = file.absolutePath
        info.publicSourceDir = file.absolutePath
        return info
    }

    /**
     * Copy an application info by creating another via Parcel.
     */
    private fun cloneApplicationInfo(applicationInfo: ApplicationInfo): ApplicationInfo {
        val parcel = Parcel.obtain()
        // The Parcel round trip gives a separate copy, so changing the source dirs never alters
        // the host's own ApplicationInfo.
        applicationInfo.writeToParcel(parcel, 0)
        // Reading must start from the beginning of what was just written.
        parcel.setDataPosition(0)
        val info = ApplicationInfo.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        return info
    }

    /**
     * Load the resources of the cooked application info so that resources
     * defined in the client module can be referenced.
     */
    private fun cookResources(applicationContext: Context): Resources {
        val packageManager = applicationContext.packageManager
        return packageManager.getResourcesForApplication(mApplicationInfo)
    }

    override fun getApplicationContext(): Context {
        // This throws UninitializedPropertyAccessException if attachProxyApplicationContext has
        // not been called yet.
        return mProxyApplicationContext
    }

    override fun getApplicationInfo(): ApplicationInfo? {
        return mApplicationInfo
    }

    override fun getAssets(): AssetManager {
        return mResources.assets
    }

    override fun getClassLoader(): ClassLoader {
        // Classes load through the loader of this class rather than the host's loader.
        return javaClass.classLoader
    }

    override fun getResources(): Resources? {
        return mResources
    }

} // ModuleApplication
