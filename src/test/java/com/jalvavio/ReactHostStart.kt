// The start, not a test: plays React Native's part for the app, as its README shows.
// mvn test leaves it out; run it with: mvn -q test -Dtest=ReactHostStart -Dcalls=FILE
package com.jalvavio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric supplies the Android runtime, so the app's Application and its React Native host
 * exist before run starts.
 */
@RunWith(RobolectricTestRunner::class)
class ReactHostStart {

    @Test
    fun run() {
        // Android (Robolectric) has created MainApplication from the manifest and called onCreate.
        val app = RuntimeEnvironment.getApplication()
        val context = ReactApplicationContext(app)
        // Collects every package's native modules and keeps the one named RedList; single throws
        // if none or more than one has that name.
        val module = (app as ReactApplication).getReactNativeHost().getPackages()
            .flatMap { it.createNativeModules(context) }.single { it.getName() == "RedList" }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Making the activity current lets the module start activities for result; without one,
        // shareFile rejects with IllegalStateException.
        context.onHostResume(activity)

        // Each non-blank line is one JSON array, the method name first and its JavaScript
        // arguments after it, handled in file order.
        File(System.getProperty("calls")).forEachLine { line ->
            if (line.isNotBlank()) {
                println(call(module, JSONArray(line)))
                // The shadow pops started activities, so a chooser is printed once, right after
                // the call that started it; the share intent sits inside it as EXTRA_INTENT.
                shadowOf(activity).nextStartedActivityForResult?.let {
                    val shared = it.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                    val uris = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                    println("  started ${it.intent.action}: ${shared.action} ${shared.type} $uris, request code ${it.requestCode}")
                }
            }
        }
        context.onHostDestroy()
    }

    /** Invokes the module's @ReactMethod by name, handing it the Promise or Callback, and waits for its answer. */
    private fun call(module: NativeModule, call: JSONArray): String {
        val name = call.getString(0)
        // A name with no @ReactMethod, or an overloaded one, makes single throw and stops the
        // whole run.
        val method = module.javaClass.methods.single { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
        val answers = LinkedBlockingQueue<String>()
        var next = 1
        // Promise and Callback parameters take no JSON item and the others take items in order, so
        // ["getFile","doc","pdf",true] gives "doc", "pdf", true and then the Promise; a missing
        // item or JSON null becomes null.
        val args = method.parameterTypes.map { type ->
            when (type) {
                Promise::class.java -> object : Promise {
                    override fun resolve(value: Any?) { answers.add("resolved: $value") }
                    override fun reject(throwable: Throwable) { answers.add("rejected: $throwable") }
                }
                Callback::class.java -> object : Callback {
                    override fun invoke(vararg args: Any?) { answers.add("callback: ${args.toList()}") }
                }
                else -> call.opt(next++).takeUnless { it == JSONObject.NULL }
            }
        }
        try {
            method.invoke(module, *args.toTypedArray())
        } catch (e: InvocationTargetException) {
            return "$name -> threw: ${e.cause}"
        }
        // Only the first answer is read, and only when the method took a Promise or Callback;
        // after five seconds without one it prints no answer.
        val answer = if (args.any { it is Promise || it is Callback }) answers.poll(5, TimeUnit.SECONDS) else null
        return "$name -> ${answer ?: "no answer"}"
    }
}
