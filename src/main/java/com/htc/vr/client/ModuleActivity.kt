/*
 * Stands in for a host activity on the module side: application context, application info, assets
 * and resources come from the given application context, the class loader is the one that loaded
 * this class, and the inflater and theme derive from the host activity.
 */
package com.htc.vr.client

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.view.LayoutInflater

@SuppressLint("Registered")
internal class ModuleActivity(
    private val mApplicationContext: Context,
    private val mActivity: Activity
) : Activity() {
  internal lateinit var proxy: Activity

  /**
   * This reads proxy, so the first inflater lookup must come after buildProxyActivity has set it;
   * the inflater's context is the proxy.
   */
  private val mInflater: LayoutInflater by lazy {
    LayoutInflater
        .from(mActivity.baseContext)
        .cloneInContext(proxy)
  }

  // A new theme from the module's resources, initialised from the host activity's theme.
  private val mTheme: Resources.Theme by lazy {
    resources.newTheme().apply {
      mActivity.baseContext.theme?.let {
        setTo(it)
      }
    }
  }

  override fun getApplicationContext(): Context {
    return mApplicationContext
  }

  override fun getApplicationInfo(): ApplicationInfo {
    return mApplicationContext.applicationInfo
  }

  override fun getAssets(): AssetManager {
    return mApplicationContext.assets
  }

  override fun getClassLoader(): ClassLoader {
    return this.javaClass.classLoader
  }

  override fun getResources(): Resources {
    return mApplicationContext.resources
  }

  /**
   * Only the layout inflater is replaced; every other service name goes to Activity's own lookup.
   */
  override fun getSystemService(name: String): Any = when (name) {
    Context.LAYOUT_INFLATER_SERVICE -> mInflater
    else -> super.getSystemService(name)
  }

  override fun getTheme(): Resources.Theme {
    return mTheme
  }
}
