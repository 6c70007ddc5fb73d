// Stand-in for React Native (the host, which does not run on a JVM): only what this project calls.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

    fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}
