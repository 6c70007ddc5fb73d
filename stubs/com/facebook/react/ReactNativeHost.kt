// Stand-in for React Native (the host, which does not run on a JVM): only what this project calls.
package com.facebook.react

import android.app.Application

/** What React Native reads to start: the packages, the JS main module and the dev-support switch. */
abstract class ReactNativeHost(application: Application) {
    abstract fun getPackages(): List<ReactPackage>

    abstract fun getJSMainModuleName(): String

    abstract fun getUseDeveloperSupport(): Boolean
}
