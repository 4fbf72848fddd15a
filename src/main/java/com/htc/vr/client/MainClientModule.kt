/*
 * Implements ClientModule by swapping the host's application context and each host activity for
 * proxies built around module-side objects, and by running an updater before native code loads.
 * startAsync shares one lazily started update future, loadNativeRuntime needs it completed with
 * true, and createActivityDelegate wraps every host activity in a fresh proxy.
 */
package com.htc.vr.client

import android.app.Activity
import android.content.Context
import com.htc.vr.client.abi.ActivityDelegate
import com.htc.vr.core.BuildConfig
import com.htc.vr.client.abi.ClientModule
import java.io.File
import java.util.concurrent.CompletableFuture

internal class MainClientModule(builder: MainClientModuleBuilder) : ClientModule {
  internal data class Config(
      val hostVersionCode: Int,
      val hostVersionName: String,
      val moduleDir: File,
      val applicationContext: Context,
      val updateRequest: UpdateRequest?)

  internal data class UpdateRequest(val updateDir: File, val future: CompletableFuture<Boolean>)

  /**
   * This must be declared above config, because config's initializer calls buildProxyApplication,
   * which reads this field; placed below it, the field would still be null during construction.
   */
  private val mProxyFactory = ProxyFactory(File(builder.moduleDir, "dexopt"))

  internal val config = Config(
      builder.hostVersionCode,
      builder.hostVersionName,
      builder.moduleDir,
      buildProxyApplication(builder.applicationContext, builder.moduleDir),
      builder.updateRequest
  )

  /**
   * Being lazy, the updater is created and run on first access only, and every later caller gets
   * the same future; the updater's result is negated, so false from updateAsync means a successful
   * start.
   */
  private val moduleStart by lazy {
    Logger.d("MainClientModule: start")
    ClientModuleUpdater(config)
        .updateAsync()
        .thenApply { !it }
  }

  init {
    Logger.i("MainClientModule: config=$config")
  }

  private fun buildProxyApplication(applicationContext: Context, moduleDir: File): Context {
    val moduleAppContext = ModuleApplication(applicationContext, moduleDir)
    val proxyAppContext = mProxyFactory.create<Context>(
        moduleAppContext,
        applicationContext)
    moduleAppContext.attachProxyApplicationContext(proxyAppContext)
    return proxyAppContext
  }

  private fun buildProxyActivity(activity: Activity): Activity {
    val moduleActivity = ModuleActivity(config.applicationContext, activity)
    val proxyActivity = mProxyFactory.create<Activity>(
        moduleActivity,
        activity)
    moduleActivity.proxy = proxyActivity
    return proxyActivity
  }

  override val versionCode: Int
    get() = BuildConfig.VERSION_CODE

  override val versionName: String
    get() = BuildConfig.VERSION_NAME

  override fun startAsync(): CompletableFuture<Boolean> {
    return moduleStart
  }

  override fun loadNativeRuntime(): Long {
    // getNow(false) gives false while the start is pending, so this throws IllegalStateException
    // unless the start already finished with true; reading moduleStart here also starts it if
    // nothing has.
    check(moduleStart.getNow(false))
    return ClientModuleNative.loadLibrary("libwvr_runtime.so")
  }

  override fun createActivityDelegate(activity: Activity): ActivityDelegate {
    val proxyActivity = buildProxyActivity(activity)
    return MainActivityDelegate(this, proxyActivity)
  }
}
