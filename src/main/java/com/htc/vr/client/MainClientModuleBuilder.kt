/*
 * Gathers the host's version code and name, the module directory, the application context and an
 * optional update request, then passes itself to MainClientModule, whose constructor reads every
 * field. Each setter must run before build(), since reading an unset notNull or lateinit field
 * throws.
 */
package com.htc.vr.client

import android.content.Context
import com.htc.vr.client.abi.ClientModule
import com.htc.vr.client.abi.ClientModuleBuilder
import java.io.File
import java.util.concurrent.CompletableFuture
import kotlin.properties.Delegates

class MainClientModuleBuilder : ClientModuleBuilder {
  internal var hostVersionCode by Delegates.notNull<Int>()

  internal lateinit var hostVersionName: String

  internal lateinit var moduleDir: File

  internal lateinit var applicationContext: Context

  internal var updateRequest: MainClientModule.UpdateRequest? = null

  override fun setHostVersionCode(hostVersionCode: Int) {
    this.hostVersionCode = hostVersionCode
  }

  override fun setHostVersionName(hostVersionName: String) {
    this.hostVersionName = hostVersionName
  }

  override fun setModuleDir(moduleDir: File) {
    this.moduleDir = moduleDir
  }

  override fun setApplicationContext(applicationContext: Context) {
    this.applicationContext = applicationContext
  }

  /**
   * The returned future is the same one stored in updateRequest and carried into the module's
   * Config; calling this again replaces the earlier request.
   */
  override fun requestUpdateAsync(moduleUpdateDir: File): CompletableFuture<Boolean> {
    val future = CompletableFuture<Boolean>()
    updateRequest = MainClientModule.UpdateRequest(moduleUpdateDir, future)
    return future
  }

  override fun build(): ClientModule {
    return MainClientModule(this)
  }
}
