// Stand-in for React Native (the host, which does not run on a JVM): only what this project calls.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import java.util.concurrent.CopyOnWriteArraySet

/** Holds the lifecycle listeners and the current activity; the host calls onHostResume and onHostDestroy. */
open class ReactContext(base: Context) : ContextWrapper(base) {
    private val lifecycleEventListeners = CopyOnWriteArraySet<LifecycleEventListener>()

    var currentActivity: Activity? = null
        private set

    fun addLifecycleEventListener(listener: LifecycleEventListener) {
        lifecycleEventListeners.add(listener)
    }

    fun onHostResume(activity: Activity?) {
        currentActivity = activity
        lifecycleEventListeners.forEach { it.onHostResume() }
    }

    fun onHostDestroy() {
        lifecycleEventListeners.forEach { it.onHostDestroy() }
    }
}
