// Stand-in for React Native (the host, which does not run on a JVM): only what this project calls.
package com.facebook.react.bridge

interface LifecycleEventListener {
    fun onHostResume()

    fun onHostPause()

    fun onHostDestroy()
}
