/*
 * Checks RedListModule under Robolectric, taking it from the app's React Native host just as the
 * package list hands it out. The answer helper turns each promise into a return value or a thrown
 * exception, so a test reads like a plain call. Files are written into the app's files and cache
 * dirs, and the module's answers name them as FileProvider content URIs whose files and cache
 * segments map to those dirs. Because FileProvider caches its roots statically, that cache is
 * emptied before each test.
 */
package com.jalvavio

import android.app.Activity
import android.content.Intent
import android.database.CursorWindow
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RedListModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = (app as ReactApplication).getReactNativeHost()
    private val context = ReactApplicationContext(app)
    /**
     * The last package from the host must be RedListPackage, and its single module is cast; a
     * second module would make single throw.
     */
    private val module = host.getPackages().last().createNativeModules(context).single() as RedListModule
    private val pdf = "%PDF-1.4\n".toByteArray()
    private val pdfBase64 = Base64.encodeToString(pdf, Base64.DEFAULT)
    /**
     * Prefix of the URIs the module hands back; the segment after it, files or cache, names the
     * dir.
     */
    private val provider = "content://com.jalvavio.mobilserv.fileprovider"

    @Before
    fun forgetTheFoldersOfEarlierTests() {
        // FileProvider keeps the roots it read in a static cache, but each test has its own files dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Calls the module as JavaScript does and gives back what the promise resolved, or throws what it rejected. */
    private fun answer(call: (Promise) -> Unit): Any? {
        val answers = LinkedBlockingQueue<Result<Any?>>()
        call(object : Promise {
            override fun resolve(value: Any?) { answers.add(Result.success(value)) }
            override fun reject(throwable: Throwable) { answers.add(Result.failure(throwable)) }
        })
        // Waits five seconds for the one answer; with none, !! throws, and a rejection is rethrown
        // by getOrThrow.
        return answers.poll(5, TimeUnit.SECONDS)!!.getOrThrow()
    }

    /**
     * A blank ARGB_8888 bitmap of the given size, compressed at quality 100, so only the format
     * and dimensions matter.
     */
    private fun image(width: Int, height: Int, format: Bitmap.CompressFormat): ByteArray =
        ByteArrayOutputStream().also { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 100, it) }
            .toByteArray()

    private fun pngUrl() = File(app.cacheDir, "in.png").apply { writeBytes(image(3, 2, Bitmap.CompressFormat.PNG)) }.toURI().toString()

    /**
     * Compares the first four bytes with the PNG signature; isJpeg below checks the two-byte JPEG
     * start marker.
     */
    private fun isPng(file: File) = file.readBytes().take(4) == listOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())

    private fun isJpeg(file: File) = file.readBytes().take(2) == listOf(0xFF.toByte(), 0xD8.toByte())

    /**
     * Puts doc.pdf under files/RedList and asks the module to share it through a one-entry JSON
     * array that points at it by provider URI.
     */
    private fun sharePdf(fileName: String, createdOn: String, promise: Promise) {
        File(app.filesDir, "RedList").mkdir()
        File(app.filesDir, "RedList/doc.pdf").writeBytes(pdf)
        module.shareFile("""[{"fileName":"$fileName","createdOn":"$createdOn","filePath":"$provider/files/RedList/doc.pdf"}]""", promise)
    }

    @Test
    fun appStartsWithItsReactNativeHost() {
        assertTrue(app is MainApplication)
        assertTrue(host.getPackages().last() is RedListPackage)
        // Reads CursorWindow's private static window size by reflection; the app is expected to
        // have set it to this value.
        val windowSize = CursorWindow::class.java.getDeclaredField("sCursorWindowSize").apply { isAccessible = true }
        assertEquals(20971520, windowSize.get(null))
    }

    @Test
    fun generateUUIDResolvesAFreshUUID() {
        val uuid = answer { module.generateUUID(it) } as String
        assertEquals(uuid, UUID.fromString(uuid).toString())
        assertNotEquals(uuid, answer { module.generateUUID(it) })
    }

    @Test
    fun saveFileWithURLDownloadsAndStoresThePng() {
        // With true the file lands in files/RedList; the answer is JSON with the absolute path,
        // the provider URI and the saved bytes as Base64.
        val json = JSONObject(answer { module.saveFileWithURL("img", pngUrl(), "image/png", true, it) } as String)
        val saved = File(app.filesDir, "RedList/img.png")
        assertEquals(saved.path, json.getString("actualPath"))
        assertEquals("$provider/files/RedList/img.png", json.getString("filePath"))
        assertArrayEquals(saved.readBytes(), Base64.decode(json.getString("base64ImageStr"), Base64.DEFAULT))
        assertTrue(isPng(saved))
    }

    @Test
    fun saveFileWithURLReencodesOtherTypesAsJpeg() {
        // With false it goes to the files dir root, and a type other than image/png turns the PNG
        // into JPEG bytes under a .jpg name.
        answer { module.saveFileWithURL("photo", pngUrl(), "jpg", false, it) }
        assertTrue(isJpeg(File(app.filesDir, "photo.jpg")))
    }

    @Test
    fun saveFileWritesAPdfAsItsBytes() {
        assertEquals("$provider/files/RedList/doc.pdf", answer { module.saveFile("doc", pdfBase64, "pdf", true, it) })
        assertArrayEquals(pdf, File(app.filesDir, "RedList/doc.pdf").readBytes())
    }

    @Test
    fun saveFileWithRotationTurnsByTheExifOrientation() {
        val photo = File(app.cacheDir, "photo.jpg").apply { writeBytes(image(4, 2, Bitmap.CompressFormat.JPEG)) }
        ExifInterface(photo.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val base64 = Base64.encodeToString(photo.readBytes(), Base64.DEFAULT)
        // A 4x2 JPEG tagged ROTATE_90 must come back turned to 2x4, so the module reads the
        // orientation from the file path it is given.
        assertEquals("$provider/files/turned.jpg", answer { module.saveFileWithRotation("turned", base64, "jpg", false, photo.path, it) })
        val turned = BitmapFactory.decodeFile(File(app.filesDir, "turned.jpg").path)
        assertEquals(listOf(2, 4), listOf(turned.width, turned.height))
    }

    @Test
    fun saveFileOfAnImageKeepsItUnturnedWithoutAFileLocation() {
        val base64 = Base64.encodeToString(image(4, 2, Bitmap.CompressFormat.PNG), Base64.DEFAULT)
        // Without a file location the type png still yields JPEG bytes, kept at the original 4x2.
        assertEquals("$provider/files/pic.png", answer { module.saveFile("pic", base64, "png", false, it) })
        val saved = File(app.filesDir, "pic.png")
        assertTrue(isJpeg(saved))
        val bitmap = BitmapFactory.decodeFile(saved.path)
        assertEquals(listOf(4, 2), listOf(bitmap.width, bitmap.height))
    }

    @Test
    fun getFileReadsTheSavedFile() {
        answer { module.saveFile("doc", pdfBase64, "pdf", true, it) }
        val json = JSONObject(answer { module.getFile("doc", "pdf", true, it) } as String)
        assertEquals(File(app.filesDir, "RedList/doc.pdf").path, json.getString("actualPath"))
        assertEquals("$provider/files/RedList/doc.pdf", json.getString("filePath"))
        assertArrayEquals(pdf, Base64.decode(json.getString("base64ImageStr"), Base64.DEFAULT))
    }

    @Test
    fun getFileFallsBackToTheOtherLocationOrRejects() {
        answer { module.saveFile("doc", pdfBase64, "pdf", false, it) }
        // Saved at the root but looked up with true, the file is still found and the URI shows the
        // root location; a name found in neither place rejects with FileNotFoundException.
        val json = JSONObject(answer { module.getFile("doc", "pdf", true, it) } as String)
        assertEquals("$provider/files/doc.pdf", json.getString("filePath"))
        assertThrows(FileNotFoundException::class.java) { answer { module.getFile("none", "pdf", true, it) } }
    }

    @Test
    fun shareFileStartsTheChooserWithTheCleanedCopies() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        context.onHostResume(activity)
        // The name "My Report/1" loses its space and slash and gets createdOn appended, giving
        // MyReport1-42.pdf in the cache dir.
        assertEquals("DONE", answer { sharePdf("My Report/1", "42", it) })
        val copy = File(app.cacheDir, "MyReport1-42.pdf")
        assertArrayEquals(pdf, copy.readBytes())
        val started = shadowOf(activity).nextStartedActivityForResult
        // The chooser is started for result with CHOOSER_REQUEST, wrapping an ACTION_SEND_MULTIPLE
        // intent of type application/pdf that carries the cache copy's URI.
        assertEquals(RedListModule.CHOOSER_REQUEST, started.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        val shared = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.action)
        assertEquals("application/pdf", shared.type)
        assertEquals(listOf(Uri.parse("$provider/cache/MyReport1-42.pdf")),
            shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun shareFileNamesAnEmptyNameByDateAndNeedsAnActivity() {
        // The fileName reaches the module as space, backslash, slash, space; all of it is cleaned
        // away, so the copy is named 42.pdf, and the rejection comes because no activity was
        // resumed in this test.
        assertThrows(IllegalStateException::class.java) { answer { sharePdf(" \\\\/ ", "42", it) } }
        // The copy is made before the missing activity is found, so it stays in the cache.
        assertTrue(File(app.cacheDir, "42.pdf").exists())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun shareFileRejectsAMissingFileOrFilesThatAreNotJson() {
        File(app.filesDir, "RedList").mkdir()
        val rejected = mutableListOf<Throwable>()
        val promise = object : Promise {
            override fun resolve(value: Any?) = throw AssertionError(value)
            override fun reject(throwable: Throwable) { rejected.add(throwable) }
        }
        // gone.pdf was never written, which rejects with Kotlin's NoSuchFileException.
        module.shareFile("""[{"fileName":"a","createdOn":"1","filePath":"$provider/files/RedList/gone.pdf"}]""", promise)
        module.shareFile("not json", promise)
        // Both rejections are checked right after the calls return, so the module rejects these
        // before shareFile returns; a resolve would fail the test.
        assertEquals(listOf(NoSuchFileException::class, JSONException::class), rejected.map { it::class })
    }

    @Test
    fun deleteFileDeletesTheFile() {
        answer { module.saveFile("doc", pdfBase64, "pdf", true, it) }
        // deleteFile resolves the string DONE once the file is gone.
        assertEquals("DONE", answer { module.deleteFile("doc", "pdf", true, it) })
        assertFalse(File(app.filesDir, "RedList/doc.pdf").exists())
    }

    @Test
    fun getDBListResolvesTheDatabaseNames() {
        // Creating a database first gives getDBList a known name to list.
        app.openOrCreateDatabase("redlist.db", 0, null).close()
        val names = answer { module.getDBList(it) } as WritableArray
        assertTrue(names.toArrayList().contains("redlist.db"))
    }

    @Test
    fun clearCachedFilesDeletesTheRedListFolder() {
        answer { module.saveFile("doc", pdfBase64, "pdf", true, it) }
        // clearCachedFiles takes no promise, so the folder must be gone when it returns.
        module.clearCachedFiles()
        assertFalse(File(app.filesDir, "RedList").exists())
    }

    @Test
    fun onDestroyAnswersOnlyTheJavaScriptCall() {
        val sent = mutableListOf<List<Any?>>()
        val callback = object : Callback {
            override fun invoke(vararg args: Any?) { sent.add(args.toList()) }
        }
        module.onDestroy(callback)
        context.onHostDestroy()
        // Exactly one invocation, with the one argument destroyed: the later host destroy must not
        // invoke the callback again.
        assertEquals(listOf(listOf("destroyed")), sent)
    }

    @Test
    fun everyPathCheckRejectsAnIdLeavingItsFolder() {
        // Each call puts ../x where it becomes part of a path: the id, or createdOn for shareFile,
        // whose fileName is empty.
        val calls = listOf<(Promise) -> Unit>(
            { module.saveFileWithURL("../x", pngUrl(), "image/png", true, it) },
            { module.saveFile("../x", pdfBase64, "pdf", true, it) },
            { module.saveFileWithRotation("../x", Base64.encodeToString(image(3, 2, Bitmap.CompressFormat.PNG), Base64.DEFAULT), "jpg", false, null, it) },
            { module.getFile("../x", "pdf", false, it) },
            { module.deleteFile("../x", "pdf", true, it) },
            { sharePdf("", "../x", it) },
        )
        for (call in calls) {
            // Each one must reject with IllegalArgumentException carrying exactly this message.
            assertEquals("Invalid file path", assertThrows(IllegalArgumentException::class.java) { answer(call) }.message)
        }
    }
}
