// Stand-in for React Native (the host, which does not run on a JVM): only what this project calls.
package com.facebook.react.bridge

/** Marks the module methods that JavaScript may call by name. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
