/*
 * Provides the React Native module "RedList", which saves, reads, shares and deletes files kept in
 * the app's files directory or its RedList subfolder. The save, read and delete methods build the
 * path filesDir[/RedList]/id.extension and check with isInsideDir that its canonical form stays
 * under that folder. They answer through a Promise, usually with a FileProvider content URI string
 * or a JSON string of path, URI and base64 contents. Image saves decode to a Bitmap and recompress
 * on AsyncTask's background executor, and saveFile hands non-PDF input to saveFileWithRotation.
 * shareFile copies stored files into the cache directory and opens a chooser over the copies.
 */
package com.jalvavio

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.AsyncTask
import android.util.Base64
import android.util.Log
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.jalvavio.util.generate
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class RedListModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext),
    LifecycleEventListener {

    /**
     * Set by shareFile, which resolves it once the chooser starts and rejects it when the share fails.
     */
    private var chooserPromise: Promise? = null
    /**
     * JavaScript reaches this module under this name, as NativeModules.RedList.
     */
    override fun getName(): String {
        return "RedList"
    }

    /**
     * Registering here means destruction of the host calls onHostDestroy, and so onDestroy with no
     * callback, for the life of this module.
     */
    init {
        reactContext.addLifecycleEventListener(this)
    }

    /**
     * Callable from JavaScript; invokes the callback with "destroyed" when one is passed, and does
     * nothing when called with null from onHostDestroy.
     */
    @ReactMethod
    fun onDestroy(callBack: Callback? = null) {
        callBack?.invoke("destroyed")
    }

    override fun onHostResume() {}

    override fun onHostPause() {}

    override fun onHostDestroy() {
        onDestroy(null)
    }

    /**
     * Resolves with the string form of the generate() extension's result on a random UUID; any
     * exception from it rejects the promise.
     */
    @ReactMethod
    fun generateUUID(promise: Promise) {
        try {
            val uuid = UUID.randomUUID().generate().toString()
            promise.resolve(uuid)
        } catch (err: Exception) {
            promise.reject(err)
        }
    }

    /**
     * Downloads url on a background thread, decodes it as an image and recompresses it at quality
     * 100 to filesDir[/RedList]/fileId.extension. The extension is the text after the last slash
     * of fileType, so "image/png" gives "png" and PNG output, while any other type, for example
     * "image/jpeg" giving "jpeg", is written as JPEG. Resolves with a JSON string of actualPath,
     * filePath (content URI) and base64ImageStr.
     */
    @ReactMethod
    fun saveFileWithURL(
        fileId: String,
        url: String,
        fileType: String,
        isRedListCache:Boolean,
        promise: Promise
    ) {
        AsyncTask.execute {
            try {

                var compressFormat = Bitmap.CompressFormat.JPEG
                val extension = fileType.substringAfterLast("/")

                if (extension == "png") {
                    compressFormat = Bitmap.CompressFormat.PNG
                }

                val applicationContext = reactApplicationContext

                // Reads the whole response into memory on the worker thread; network failures
                // surface as IOException and reject the promise.
                val bytes = URL(url).readBytes()

                // Returns null for bytes that aren't a decodable image, which rejects the promise
                // before any file is written.
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("Not an image")

                // mkdir creates the RedList folder when it is missing and only returns false when
                // it already exists, so the call can run on every save.
                val localImagePath = if(isRedListCache){
                    File(applicationContext.filesDir, "RedList").mkdir()
                    applicationContext.filesDir.path + "/RedList/" + fileId + "." + extension
                } else{
                    applicationContext.filesDir.path + "/" + fileId + "." + extension
                }

                val file = File(localImagePath)
                // The check compares canonical paths, so a fileId containing "../" that leads out
                // of the base folder throws before anything is opened for writing.
                val baseDir = if (isRedListCache) File(applicationContext.filesDir, "RedList") else applicationContext.filesDir
                if (!isInsideDir(baseDir, file)) {
                    throw IllegalArgumentException("Invalid file path")
                }

                // Opening the stream truncates any existing file of the same name, so a repeated
                // fileId replaces the earlier image.
                val fos = FileOutputStream(file)
                bitmap.compress(compressFormat, 100, fos)

                fos.close()

                // The authority must match a FileProvider whose configured paths cover this file;
                // otherwise getUriForFile throws IllegalArgumentException, which is logged,
                // rethrown and rejects the promise even though the file is already on disk.
                val contentUri: Uri? = try {
                    FileProvider.getUriForFile(applicationContext, "com.jalvavio.mobilserv.fileprovider", file)
                } catch (ex: IllegalArgumentException) {
                    ex.printStackTrace()
                    Log.e("FILE PROVIDER", Unit.toString())
                    throw ex
                }

                // Reads back the recompressed file rather than the downloaded bytes, so the base64
                // matches what was stored.
                val readBytes = file.readBytes()
                val base64ImageStr = Base64.encodeToString(readBytes, Base64.DEFAULT)
                val returnedJson = JSONObject()

                // The File is serialized through its toString, which gives the absolute path it
                // was built from.
                returnedJson.put("actualPath",file)
                returnedJson.put("filePath",contentUri.toString())
                returnedJson.put("base64ImageStr",base64ImageStr)

                promise.resolve(returnedJson.toString())
            } catch (e: FileNotFoundException) {
                promise.reject(e)
            } catch (e: IllegalArgumentException) {
                promise.reject(e)
            } catch (e: IOException) {
                promise.reject(e)
            } catch (e: java.lang.Exception) {
                promise.reject(e)
            }
        }
    }

    /**
     * Only the exact fileType "pdf" takes the first branch, which decodes and writes synchronously
     * on the calling thread and resolves with the content URI string. Any other value, including
     * "application/pdf", goes to saveFileWithRotation with no EXIF source, so it must be decodable
     * image data and is stored unrotated.
     */
    @ReactMethod
    fun saveFile(
        fileId: String,
        base64EncodedFile: String,
        fileType: String,
        isRedListCache:Boolean,
        promise: Promise
    ) {

        if (fileType == "pdf") {
            try {
                val applicationContext = reactApplicationContext

                // Malformed base64 throws IllegalArgumentException, which the catch below turns
                // into a rejection.
                val decoded = Base64.decode(base64EncodedFile, Base64.DEFAULT)

                val localImagePath = if(isRedListCache){
                    File(applicationContext.filesDir, "RedList").mkdir()
                    applicationContext.filesDir.path + "/RedList/" + fileId + "." + fileType
                } else{
                    applicationContext.filesDir.path + "/" + fileId + "." + fileType
                }

                val file = File(localImagePath)
                val baseDir = if (isRedListCache) File(applicationContext.filesDir, "RedList") else applicationContext.filesDir
                if (!isInsideDir(baseDir, file)) {
                    throw IllegalArgumentException("Invalid file path")
                }
                val resolvedImagePath = writeFile(decoded, file)
                promise.resolve(resolvedImagePath)
            } catch (e: Exception) {
                promise.reject(e)
            }
        } else {
            saveFileWithRotation(fileId, base64EncodedFile, fileType, isRedListCache, null, promise);
        }
    }

    /**
     * Writes the bytes through a buffered stream and returns the file's content URI string; each
     * failure is logged and rethrown so the caller's catch rejects the promise. The finally block
     * runs after a successful write and after a failed URI lookup alike.
     */
    private fun writeFile(imgToBytes: ByteArray, file: File): String {
        val applicationContext = reactApplicationContext
        var osw: OutputStream?
        try {
            osw = FileOutputStream(file)
        } catch (ex: FileNotFoundException) {
            ex.printStackTrace()
            Log.e("OUTPUT_STREAM", Unit.toString())
            throw ex
        }
        // Wrapping replaces osw, so the close in finally flushes the buffer and also closes the
        // underlying FileOutputStream.
        osw = BufferedOutputStream(osw)
        try {
            osw.write(imgToBytes)

            val contentUri: Uri? = try {
                FileProvider.getUriForFile(applicationContext, "com.jalvavio.mobilserv.fileprovider", file)
            } catch (ex: IllegalArgumentException) {
                ex.printStackTrace()
                Log.e("FILE PROVIDER", Unit.toString())

                throw ex
            }
            return contentUri.toString()

        } catch (ex: IOException) {
            ex.printStackTrace()
            Log.e("BUFFERED_OUTPUT_STREAM", Unit.toString())
            throw ex
        } finally {
            try {
                osw.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
                throw ex
            }
        }
    }

    /**
     * Decodes base64 image bytes off the calling thread, rotates them by the EXIF orientation read
     * from fileLocation when one is given, and writes them to filesDir[/RedList]/fileId.fileType,
     * resolving with the content URI string. The orientation comes from the separate file at
     * fileLocation because a decoded Bitmap carries no EXIF tags.
     */
    @ReactMethod
    fun saveFileWithRotation(
        fileId: String,
        base64EncodedFile: String,
        fileType: String,
        isRedListCache:Boolean,
        fileLocation: String?,
        promise: Promise
    ) {
        AsyncTask.execute {
            try {
                val applicationContext = reactApplicationContext

                // Malformed input throws IllegalArgumentException and rejects the promise.
                val decoded = Base64.decode(base64EncodedFile, Base64.DEFAULT)

                val bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.size) ?: throw IOException("Not an image")

                val bmp = shouldRotateImage(bitmap, fileLocation)

                val localImagePath = if(isRedListCache){
                    File(applicationContext.filesDir, "RedList").mkdir()
                    applicationContext.filesDir.path + "/RedList/" + fileId + "." + fileType
                } else{
                    applicationContext.filesDir.path + "/" + fileId + "." + fileType
                }

                val file = File(localImagePath)
                val baseDir = if (isRedListCache) File(applicationContext.filesDir, "RedList") else applicationContext.filesDir
                if (!isInsideDir(baseDir, file)) {
                    throw IllegalArgumentException("Invalid file path")
                }

                val fos = FileOutputStream(file)
                // The output is JPEG whatever fileType says, so a "png" fileType still gets JPEG
                // bytes under a .png name.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)

                fos.close()
                
                val contentUri: Uri? = try {
                    FileProvider.getUriForFile(applicationContext, "com.jalvavio.mobilserv.fileprovider", file)
                } catch (ex: IllegalArgumentException) {
                    ex.printStackTrace()
                    Log.e("FILE PROVIDER", Unit.toString())
                    throw ex
                }
                promise.resolve(contentUri.toString())
            } catch (e: FileNotFoundException) {
                promise.reject(e)
            } catch (e: IllegalArgumentException) {
                promise.reject(e)
            } catch (e: IOException) {
                promise.reject(e)
            } catch (e: java.lang.Exception) {
                promise.reject(e)
            }
        }
    }

    /**
     * Returns a new bitmap turned clockwise by angle degrees; createBitmap sizes the result to the
     * rotated bounds, so a 400x300 source turned by 90 gives 300x400, and filter=true smooths the
     * resampling.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height,
            matrix, true)
    }

    /**
     * Maps EXIF orientation ROTATE_90, ROTATE_180 and ROTATE_270 to clockwise turns of 90, 180 and
     * 270 degrees. Flipped or undefined orientations, a null fileLocation (orientation stays null,
     * matching no branch) and an IOException while opening the file all return the bitmap
     * unchanged.
     */
    private fun shouldRotateImage(bitmap: Bitmap, fileLocation: String?): Bitmap {
        var bmp = bitmap
        try {
            val exif = fileLocation?.let { ExifInterface(it) }
            val orientation = exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    bmp = rotateImage(bmp, 90f)
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    bmp = rotateImage(bmp, 180f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    bmp = rotateImage(bmp, 270f)
                }
            }
            return bmp
        } catch (e: IOException) {
            return bmp
        }
    }

    /**
     * Reads fileID.fileType from the requested folder or, when missing there, from the other one
     * (files root versus RedList), then resolves with the same JSON shape as saveFileWithURL. If
     * neither exists, readBytes on the first path throws FileNotFoundException and the promise is
     * rejected. A null fileID becomes the text "null" in the path, giving for example "null.pdf".
     */
    @ReactMethod
    fun getFile(
        fileID: String?,
        fileType: String,
        isRedListCache:Boolean,
        promise: Promise
    ) {
        val applicationContext = reactApplicationContext
        try {
            val localImagePath = if(isRedListCache){
                applicationContext.filesDir.path + "/RedList/" + fileID + "." + fileType
            } else{
                applicationContext.filesDir.path + "/" + fileID + "." + fileType
            }


            var file = File(localImagePath)
            val redListDir = File(applicationContext.filesDir, "RedList")
            if (!isInsideDir(if (isRedListCache) redListDir else applicationContext.filesDir, file)) {
                throw IllegalArgumentException("Invalid file path")
            }

            // Fall back to the other storage location when the file is missing
            if(!file.exists()){
                val altLocalImagePath = if(isRedListCache){
                    applicationContext.filesDir.path + "/" + fileID + "." + fileType
                } else{
                    applicationContext.filesDir.path + "/RedList/" + fileID + "." + fileType
                }
                val altBaseDir = if (isRedListCache) applicationContext.filesDir else redListDir
                // The fallback path is checked against its own base folder and is taken only when
                // the file exists there; otherwise file keeps the first path.
                if(isInsideDir(altBaseDir, File(altLocalImagePath)) && File(altLocalImagePath).exists()){
                    file = File(altLocalImagePath)
                }
            }


            val readBytes = file.readBytes()
            val base64File = Base64.encodeToString(readBytes, Base64.DEFAULT)

            val returnedJson = JSONObject()

            val contentUri: Uri? = try {
                FileProvider.getUriForFile(applicationContext, "com.jalvavio.mobilserv.fileprovider", file)
            } catch (ex: IllegalArgumentException) {
                ex.printStackTrace()
                Log.e("FILE PROVIDER", Unit.toString())
                throw ex
            }

            returnedJson.put("actualPath",file)
            returnedJson.put("filePath",contentUri.toString())
            returnedJson.put("base64ImageStr",base64File)

            promise.resolve(returnedJson.toString())
        } catch (e: FileNotFoundException) {
            promise.reject(e)
        } catch (e: java.lang.Exception){
            promise.reject(e)
        }
    }

    /**
     * Parses files as a JSON array of objects with fileName, createdOn and filePath, copies each
     * RedList file into the cache directory under a name from getFileName, and opens a chooser to
     * send all copies as PDFs with read permission granted on their URIs.
     */
    @ReactMethod
    fun shareFile(
        files: String,
        promise: Promise
    ) {
        chooserPromise = promise
        val applicationContext = reactApplicationContext
        try {
            val array = JSONArray(files)
            val sharingIntent = Intent()
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            sharingIntent.action = Intent.ACTION_SEND_MULTIPLE
            sharingIntent.type = "application/pdf"
            val uris = ArrayList<Uri>()

            for (index in 0 until array.length()) {
                val currentObject: JSONObject = array.getJSONObject(index)

                val fileName = currentObject.getString("fileName")
                val createdOn = currentObject.getString("createdOn")
                val filePath = currentObject.getString("filePath")

                val cachedPath = applicationContext.cacheDir
                val createdFile = File(cachedPath,getFileName(fileName,createdOn))
                val localImagePath = applicationContext.filesDir.toString() + "/RedList/" +Uri.parse(filePath).lastPathSegment

                val file = File(localImagePath)
                // Either path leaving its folder rejects the whole call and leaves the loop, so no
                // chooser opens even when earlier files were already copied.
                if (!isInsideDir(cachedPath, createdFile) || !isInsideDir(File(applicationContext.filesDir, "RedList"), file)) {
                    promise.reject(IllegalArgumentException("Invalid file path"))
                    return
                }
                createdFile.createNewFile()
                // Overwrite true replaces an earlier copy with the same name; a missing source
                // throws NoSuchFileException, which the outer catch turns into a rejection.
                file.copyTo(createdFile, true)

                val contentUri: Uri? = try {
                    FileProvider.getUriForFile(applicationContext, "com.jalvavio.mobilserv.fileprovider", createdFile)

                } catch (ex: IllegalArgumentException) {
                    // A URI failure rejects the promise and leaves this file out while the loop
                    // goes on to the next entry.
                    promise.reject(ex)
                    ex.printStackTrace()
                    Log.e("FILE PROVIDER", Unit.toString())
                    null
                }

                if (contentUri != null)
                    uris.add(contentUri)
            }

            sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            val chooser = Intent.createChooser(sharingIntent, "pdf Share")

            val currentActivity = applicationContext.currentActivity
            // Without a current activity no chooser is started and the promise is rejected.
            if (currentActivity != null) {
                // Resolves as soon as the chooser starts, not when the user finishes; any result
                // returns to the activity under CHOOSER_REQUEST.
                currentActivity.startActivityForResult(chooser, CHOOSER_REQUEST)
                promise.resolve("DONE")
            } else {
                promise.reject(IllegalStateException("No current activity"))
            }
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    /**
     * Deletes fileID.fileType from the chosen folder and resolves "DONE" whether or not the file
     * existed or delete returned true; a path outside the folder rejects instead. Unlike getFile
     * it does not look in the other folder.
     */
    @ReactMethod
    fun deleteFile(
        fileID: String,
        fileType: String,
        isRedListCache:Boolean,
        promise: Promise
    ) {
        val applicationContext = reactApplicationContext
        val localImagePath = if(isRedListCache){
            applicationContext.filesDir.path + "/RedList/" + fileID + "." + fileType
        } else{
            applicationContext.filesDir.path + "/" + fileID + "." + fileType
        }

        val file = File(localImagePath)
        val baseDir = if (isRedListCache) File(applicationContext.filesDir, "RedList") else applicationContext.filesDir
        if (!isInsideDir(baseDir, file)) {
            promise.reject(IllegalArgumentException("Invalid file path"))
            return
        }

        try {
            if (file.exists()) {
                file.delete()
            }

            promise.resolve("DONE")
        } catch (e: FileNotFoundException) {
            Log.e("File Error *********", "message: " + e.message);
            promise.reject(e)
        }
    }

    /**
     * Strips whitespace, forward slashes and backslashes from fileName and appends createdOn: "My
     * Report/v2" with "123" gives "MyReportv2-123.pdf", and a name made only of those characters
     * gives "123.pdf". createdOn is used as given.
     */
    private fun getFileName(fileName:String, createdOn:String):String{
        var newFileName = fileName.replace("""\s""".toRegex(),"")
        newFileName = newFileName.replace("""\/""".toRegex(),"")
        newFileName = newFileName.replace("""\\""".toRegex(),"")
        if(newFileName==""){
            return "$createdOn.pdf"
        }
        return "$newFileName-$createdOn.pdf"
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the appended separator means the base
     * folder itself and siblings sharing its prefix, such as filesDir/RedListX for base RedList,
     * do not count as inside. canonicalPath can throw IOException, which every caller but
     * deleteFile catches and turns into a rejection.
     */
    private fun isInsideDir(baseDir: File, file: File): Boolean {
        val basePath = baseDir.canonicalPath + File.separator
        return file.canonicalPath.startsWith(basePath)
    }

    /**
     * Resolves with the names of the app's private databases as a JS array, empty when there are
     * none.
     */
    @ReactMethod
    fun getDBList(promise: Promise) {
        try {
            val databaseArray =
                reactApplicationContext.databaseList()
            promise.resolve(Arguments.fromList(databaseArray.toMutableList()))
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    /**
     * Removes the RedList folder and everything in it, but not the cache directory holding
     * shareFile's copies, and files saved with isRedListCache false stay. It gives JavaScript no
     * result, and the next cached save recreates the folder.
     */
    @ReactMethod
    fun clearCachedFiles(){
        Log.d("clearCachedFiles","clearCachedFiles")
        val applicationContext = reactApplicationContext
        File(applicationContext.filesDir, "RedList").deleteRecursively()
    }

    companion object {
        /** Request code of shareFile's chooser. */
        const val CHOOSER_REQUEST = 1
    }
}
