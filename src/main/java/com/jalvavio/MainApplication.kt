/*
 * Configures the React Native host and process startup. The host's packages are the autolinked
 * PackageList plus RedListPackage, the JS entry module is "index", and developer support is off.
 * onCreate loads native libraries through SoLoader, calls an empty Flipper hook, then enlarges the
 * CursorWindow size.
 */
package com.jalvavio

import android.app.Application
import android.content.Context
import android.database.CursorWindow
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  private val mReactNativeHost: ReactNativeHost =
      object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
          PackageList(this).packages.apply {
              add(RedListPackage())
          }
        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false
      }

  override fun getReactNativeHost(): ReactNativeHost = mReactNativeHost

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, false)
    initializeFlipper(this)

    // Reflection sets a private static field of CursorWindow to 20971520 bytes; any failure, such
    // as the field not existing, is ignored, so startup continues.
    try {
      val field = CursorWindow::class.java.getDeclaredField("sCursorWindowSize")
      field.isAccessible = true
      field.set(null, 20 * 1024 * 1024) // 20MB is the new size
    } catch (e: Exception) {
    }
  }

  companion object {
    private fun initializeFlipper(context: Context) {}
  }
}
