/*
 * Exposes Android's DownloadManager, the app's downloads folder, network and storage checks,
 * gallery saving and system sharing to JavaScript as one Expo module. Callers start a download
 * with enqueue, keep the returned id, and pass that id to query or cancel to poll or stop the
 * download. root, removePath and sweep all work on the same folder, a downloads directory inside
 * the app's external files directory. Numbers cross the bridge as Doubles, so ids are sent back as
 * Doubles and turned into Longs on the way in. Gallery saves insert a MediaStore row first and
 * copy the bytes into it afterwards.
 */
package tv.calvonia.app.downloads

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.IOException

/**
 * Foreground downloads backed by Android's DownloadManager, along with
 * helpers for saving finished files to the gallery and sharing them.
 */
class DownloadsModule : Module() {
    /**
     * The context is read again on every access, so once the React context is gone every function
     * that uses it throws this exception instead of working with null.
     */
    private val context get() =
        appContext.reactContext ?: throw IllegalArgumentException("No Android context")

    /**
     * The manager is looked up through context each time, so it fails the same way when there is
     * no context.
     */
    private val manager: DownloadManager
        get() = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    override fun definition() = ModuleDefinition {
        Name("Downloads")

        // Lives in the app-specific external files directory.
        Function("root") {
            // Builds the downloads folder inside the external files directory and returns its
            // absolute path. mkdirs' result is ignored, so a folder that already exists is fine.
            context.getExternalFilesDir(null)?.let { dir ->
                File(dir, "downloads").apply { mkdirs() }.absolutePath
            } ?: throw IllegalStateException("External storage is not available on this device.")
        }

        // Only wifiOnly == true blocks metered networks. Both null and false give
        // setAllowedOverMetered(true).
        Function("enqueue") { url: String, headers: Map<String, String>, destination: String, title: String, wifiOnly: Boolean? ->
            val file = File(destination)
            file.parentFile?.mkdirs()
            // Clear any stale file at the destination first.
            if (file.exists()) file.delete()

            // The notification stays visible while the download runs and after it finishes, and
            // roaming is never allowed.
            val request = DownloadManager.Request(Uri.parse(url))
                .setDestinationUri(Uri.fromFile(file))
                .setTitle(title)
                .setDescription("Calvonia")
                .setAllowedOverMetered(wifiOnly != true)
                .setAllowedOverRoaming(false)
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                )

            // Each header is added to the request before it is enqueued, because headers added
            // after enqueue would not be sent.
            headers.forEach { (key, value) -> request.addRequestHeader(key, value) }
            // DownloadManager ids are Longs. The Double returned to JavaScript stays exact for ids
            // up to 2^53.
            manager.enqueue(request).toDouble()
        }

        // Any fractional part of an incoming id is dropped by toLong.
        Function("query") { ids: List<Double> ->
            if (ids.isEmpty()) return@Function emptyList<Map<String, Double>>()

            // All ids go into one filtered query. Ids the manager doesn't know produce no row, so
            // the result can be shorter than ids and follows cursor order, not input order.
            val query = DownloadManager.Query().setFilterById(*ids.map { it.toLong() }.toLongArray())
            val results = mutableListOf<Map<String, Double>>()

            // A null cursor leaves results empty. use closes the cursor even when reading a row
            // throws.
            manager.query(query)?.use { cursor ->
                val idIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID)
                val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                val soFarIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                val totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)

                while (cursor.moveToNext()) {
                    // status and reason are raw DownloadManager codes. total is -1 while the size
                    // is still unknown, so with bytes = 500 and total = -1 no percentage can be
                    // computed yet.
                    results += mapOf(
                        "id" to cursor.getLong(idIndex).toDouble(),
                        "status" to cursor.getInt(statusIndex).toDouble(),
                        "reason" to cursor.getInt(reasonIndex).toDouble(),
                        "bytes" to cursor.getLong(soFarIndex).toDouble(),
                        "total" to cursor.getLong(totalIndex).toDouble(),
                    )
                }
            }
            results
        }

        // remove both cancels downloads and deletes their files. The empty check skips a call with
        // no ids.
        Function("cancel") { ids: List<Double> ->
            // Returns how many downloads were removed.
            if (ids.isEmpty()) 0 else manager.remove(*ids.map { it.toLong() }.toLongArray())
        }

        // Unlike removePath, this accepts any path, not just paths under the downloads root.
        Function("fileExists") { path: String ->
            File(path).exists()
        }

        // A missing file gives -1.0, while an existing empty file gives 0.0, so callers can tell
        // the two apart.
        Function("fileSize") { path: String ->
            File(path).takeIf { it.exists() }?.length()?.toDouble() ?: -1.0
        }

        // Lists every download with its status.
        Function("queryAll") {
            val results = mutableListOf<Map<String, Double>>()
            // The unfiltered query returns only id and status for each row, which is less than
            // query gives.
            manager.query(DownloadManager.Query())?.use { cursor ->
                val idIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID)
                val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                while (cursor.moveToNext()) {
                    results += mapOf(
                        "id" to cursor.getLong(idIndex).toDouble(),
                        "status" to cursor.getInt(statusIndex).toDouble(),
                    )
                }
            }
            results
        }

        // Deletes a file or folder, but only below the downloads root;
        // the root itself is never removed.
        Function("removePath") { path: String ->
            val root = try {
                // canonicalPath resolves .. and symlinks. If it fails, root becomes empty and the
                // whole check below is false.
                File(context.getExternalFilesDir(null), "downloads").canonicalPath
            } catch (e: IOException) {
                ""
            }
            val file = File(path)

            // The checks short-circuit, so deleteRecursively runs only after all of them pass. The
            // trailing slash rejects siblings: with root /x/downloads, the path /x/downloads-old
            // doesn't match, and /x/downloads itself fails because it lacks the slash. A partial
            // recursive delete returns false.
            root.isNotEmpty() &&
                file.name.isNotEmpty() &&
                file.canonicalPath.startsWith("$root/") &&
                file.deleteRecursively()
        }

        // Deletes every entry in the downloads root not named in keep and
        // returns how many were removed.
        Function("sweep") { keep: List<String> ->
            var removed = 0
            // With no external files dir or no downloads folder, the result is 0. keep is matched
            // against entry names only, not full paths.
            context.getExternalFilesDir(null)?.let { dir ->
                File(dir, "downloads").listFiles()?.forEach { file ->
                    if (!keep.contains(file.name)) {
                        // An entry counts only if it and everything inside it were deleted.
                        // Entries that were only partly deleted are left out of the count.
                        if (file.deleteRecursively()) removed += 1
                    }
                }
            }
            removed
        }

        // True on an unmetered Wi-Fi or Ethernet connection.
        Function("onWifi") {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network the capabilities are null and the answer is false. A metered
            // Wi-Fi hotspot also gives false.
            connectivity.getNetworkCapabilities(connectivity.activeNetwork)
                ?.let { caps ->
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) &&
                        (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                }
                ?: false
        }

        Function("available") {
            // The storage state must be mounted and the app's external files dir must resolve;
            // either failure gives false.
            Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED &&
                context.getExternalFilesDir(null) != null
        }

        Function("freeBytes") {
            // This is the usable space on the volume holding the external files dir. -1.0 means
            // that dir is unavailable, the same sentinel fileSize uses.
            context.getExternalFilesDir(null)?.usableSpace?.toDouble() ?: -1.0
        }

        /**
         * Copies a video into the device's gallery under Movies/Calvonia and
         * returns the new content URI.
         */
        Function("saveToGallery") { uriOrPath: String, filename: String ->
            // Accepts either a file URI or a plain path.
            val path = Uri.parse(uriOrPath).path ?: uriOrPath
            val source = File(path)
            if (!source.exists()) {
                throw IllegalStateException("The short is not on the phone.")
            }

            val resolver = context.contentResolver
            val meta = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                // RELATIVE_PATH and IS_PENDING are only set on Q and later. Older versions get
                // just the name and type, and the collection chooses where the file goes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Calvonia")
                    // Hidden from the gallery until the copy is done.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }

            val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                @Suppress("DEPRECATION")
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            }

            // The row exists before any bytes are written. A null insert throws before there is
            // anything to clean up.
            val dest = resolver.insert(collection, meta)
                ?: throw IllegalStateException("The gallery would not take the short.")

            // use closes the output stream before IS_PENDING is cleared, so the gallery never
            // shows a partly written file.
            try {
                (resolver.openOutputStream(dest)
                    ?: throw IllegalStateException("The gallery would not take the short.")).use { out ->
                    source.inputStream().use { it.copyTo(out) }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // meta is cleared so the update changes only IS_PENDING, not the name, type or
                    // folder.
                    meta.clear()
                    meta.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(dest, meta, null, null)
                }
            } catch (e: Exception) {
                // Don't leave a half-written entry behind.
                resolver.delete(dest, null, null)
                throw e
            }
            dest.toString()
        }

        /**
         * Copies a GIF into the device's gallery under Pictures/Calvonia and
         * returns the new content URI.
         */
        Function("saveGifToGallery") { uriOrPath: String, filename: String ->
            val path = Uri.parse(uriOrPath).path ?: uriOrPath
            // Works like saveToGallery, but targets the image collection under Pictures with the
            // image/gif type.
            val source = File(path)
            if (!source.exists()) {
                throw IllegalStateException("The GIF is not on the phone.")
            }

            val resolver = context.contentResolver
            val meta = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/gif")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Calvonia")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }

            val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                @Suppress("DEPRECATION")
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }

            // A null insert here also throws before any row needs deleting.
            val dest = resolver.insert(collection, meta)
                ?: throw IllegalStateException("The gallery would not take the GIF.")

            try {
                (resolver.openOutputStream(dest)
                    ?: throw IllegalStateException("The gallery would not take the GIF.")).use { out ->
                    source.inputStream().use { it.copyTo(out) }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    meta.clear()
                    meta.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(dest, meta, null, null)
                }
            } catch (e: Exception) {
                // Deletes the half-written GIF row before rethrowing the original error.
                resolver.delete(dest, null, null)
                throw e
            }
            dest.toString()
        }

        // Shares a file of the given type through the system chooser.
        Function("shareFile") { path: String, title: String, mimeType: String ->
            val send = Intent(Intent.ACTION_SEND).apply {
                type = mimeType
                // path is parsed into the stream URI unchanged. No conversion happens here.
                putExtra(Intent.EXTRA_STREAM, Uri.parse(path))
                // The read grant lets the app the user picks open the URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooser = Intent.createChooser(send, title)
            // Without a current activity, start the chooser in a new task.
            val activity = appContext.currentActivity
            if (activity != null) {
                activity.startActivity(chooser)
            } else {
                // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that
                // is not an Activity.
                context.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        // Shares an MP4 through the system chooser.
        Function("shareVideo") { path: String, title: String ->
            val send = Intent(Intent.ACTION_SEND).apply {
                // Same flow as shareFile, with the MIME type fixed to video/mp4.
                type = "video/mp4"
                putExtra(Intent.EXTRA_STREAM, Uri.parse(path))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(send, title)
            val activity = appContext.currentActivity
            if (activity != null) {
                activity.startActivity(chooser)
            } else {
                context.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
