/*
 * Decides where captured photos are stored on disk and in the shared gallery, and removes them
 * again. A capture is first written to a temp file in the cache. outputFiles then names the
 * original, stamped and thumbnail files inside a per-day folder, and addToGallery publishes a copy
 * through MediaStore under the same day name. deletePhotoFiles undoes this: it deletes the local
 * files, the gallery copy and the cached export and archive files, then prunes empty folders. All
 * of these paths build the day name with the shared dayFormatter, so they agree.
 */
package ru.talnetix.camera.data.photo

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton
import ru.talnetix.camera.domain.model.PhotoRecord

@Singleton
class PhotoFileStore @Inject constructor(
    @param:ApplicationContext private val context: Context
) {
    data class PhotoOutputFiles(
        val original: File,
        val stamped: File,
        val thumbnail: File,
        val dayDirectoryName: String
    )

    @Throws(IOException::class)
    fun createTemporaryCapture(id: String): File {
        /**
         * mkdirs is needed because the cache folder may have been cleared; createTempFile adds a
         * unique part, so repeated ids still get separate files.
         */
        val directory = File(context.cacheDir, "captures").apply { mkdirs() }
        return File.createTempFile("capture_${id}_", ".jpg", directory)
    }

    fun outputFiles(capturedAtUtc: Long, timezone: String, fileName: String): PhotoOutputFiles {
        // An unknown or malformed zone id falls back to the device zone instead of throwing.
        val zone = runCatching { ZoneId.of(timezone) }.getOrDefault(ZoneId.systemDefault())
        // The day follows the photo's zone, not UTC: a capture at 22:30 UTC in a UTC+3 zone lands
        // in the next day's folder.
        val dayName = Instant.ofEpochMilli(capturedAtUtc)
            .atZone(zone)
            .format(dayFormatter)
        // When shared storage is unavailable, this falls back to internal storage.
        // removeEmptyParents later stops at this same root.
        val root = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            ?: File(context.filesDir, "pictures")
        val day = File(root, "Автосила Камера/$dayName")
        val original = File(day, "original").apply { mkdirs() }
        val stamped = File(day, "ready").apply { mkdirs() }
        val thumbnails = File(day, ".thumbs").apply { mkdirs() }
        // substringBeforeLast returns the whole name when there is no dot, so "IMG" gives
        // "IMG_original.jpg". The stamped file keeps fileName unchanged.
        val stem = fileName.substringBeforeLast('.')
        return PhotoOutputFiles(
            original = File(original, "${stem}_original.jpg"),
            stamped = File(stamped, fileName),
            thumbnail = File(thumbnails, "${stem}_thumb.jpg"),
            dayDirectoryName = dayName
        )
    }

    /**
     * Signals a shortage by throwing IllegalStateException from check, so callers must catch it to
     * abort.
     */
    fun ensureEnoughSpace(directory: File, sourceBytes: Long) {
        directory.mkdirs()
        val available = StatFs(directory.absolutePath).availableBytes
        // Three times the source size plus a fixed reserve
        val required = MIN_FREE_BYTES + sourceBytes.coerceAtLeast(1L) * 3L
        check(available >= required) {
            "Недостаточно свободной памяти: требуется не менее ${required / MB} МБ"
        }
    }

    fun addToGallery(
        file: File,
        displayName: String,
        capturedAtUtc: Long,
        day: String
    ): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.DATE_TAKEN, capturedAtUtc)
            put(
                MediaStore.Images.Media.RELATIVE_PATH,
                "${Environment.DIRECTORY_PICTURES}/Автосила Камера/$day"
            )
            // The image stays hidden from other apps while pending; the flag is cleared only after
            // the copy completes.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        // A null insert means no row exists, so there is nothing to roll back.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: return null
        val result = runCatching {
            resolver.openOutputStream(uri, "w")?.use { output ->
                file.inputStream().buffered().use { input -> input.copyTo(output) }
            } ?: error("Не удалось открыть файл галереи")
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            uri
        }
        // Any failure in open, copy or update deletes the row, so no pending entry is left behind.
        if (result.isFailure) {
            resolver.delete(uri, null, null)
            return null
        }
        return result.getOrNull()
    }

    fun deleteUriFile(uriString: String) {
        val uri = Uri.parse(uriString)
        // A string with no scheme is treated as a plain path. Other schemes are ignored.
        when (uri.scheme?.lowercase()) {
            "file" -> uri.path?.let { File(it).delete() }
            "content" -> runCatching { context.contentResolver.delete(uri, null, null) }
            null, "" -> File(uriString).delete()
        }
    }

    fun deletePhotoFiles(photo: PhotoRecord) {
        // Content uris map to no local file and are skipped here. distinctBy stops two uris for
        // one path from being deleted twice.
        val files = listOfNotNull(photo.originalUri, photo.stampedUri, photo.thumbnailUri)
            .mapNotNull { localFile(it) }
            .distinctBy { it.absolutePath }
        files.forEach { file -> file.delete() }
        deleteGalleryCopy(photo)
        File(context.cacheDir, "exports/talnetix_${photo.shortId}.json").delete()
        removeCachedDayArchives(photo)
        // Pruning runs last so that the folders are already empty; it starts at each file's
        // folder, such as the day's ready folder.
        files.mapNotNull { it.parentFile }
            .distinctBy { it.absolutePath }
            .forEach(::removeEmptyParents)
    }

    private fun localFile(uriString: String): File? {
        val uri = Uri.parse(uriString)
        return when (uri.scheme?.lowercase()) {
            null, "" -> File(uriString)
            "file" -> uri.path?.let(::File)
            else -> null
        }
    }

    private fun deleteGalleryCopy(photo: PhotoRecord) {
        // The gallery row is found by the stamped file's name plus a LIKE pattern on the day's
        // relative path. If the stamped uri is not local, nothing is deleted.
        val sourceFile = localFile(photo.stampedUri) ?: return
        val day = Instant.ofEpochMilli(photo.capturedAtUtc)
            .atZone(runCatching { ZoneId.of(photo.timezone) }.getOrDefault(ZoneId.systemDefault()))
            .format(dayFormatter)
        val relativePath = "${Environment.DIRECTORY_PICTURES}/Автосила Камера/$day/%"
        runCatching {
            context.contentResolver.delete(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "${MediaStore.Images.Media.DISPLAY_NAME} = ? AND " +
                    "${MediaStore.Images.Media.RELATIVE_PATH} LIKE ?",
                arrayOf(sourceFile.name, relativePath)
            )
        }
    }

    private fun removeCachedDayArchives(photo: PhotoRecord) {
        val day = Instant.ofEpochMilli(photo.capturedAtUtc)
            .atZone(runCatching { ZoneId.of(photo.timezone) }.getOrDefault(ZoneId.systemDefault()))
            .format(dayFormatter)
        // listFiles gives null when the folder is missing, so nothing happens. Every archive of
        // that day is removed, not only those holding this photo.
        File(context.cacheDir, "shared-day-archives")
            .listFiles()
            ?.filter { it.isFile && it.name.startsWith("talnetix-camera_${day}_") }
            ?.forEach(File::delete)
    }

    private fun removeEmptyParents(start: File) {
        val root = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            ?: File(context.filesDir, "pictures")
        var current: File? = start
        while (current != null && current.absolutePath.startsWith(root.absolutePath)) {
            // Climbs upward, removing empty folders. It stops at root, or at the first folder that
            // still has entries or cannot be deleted. The prefix check keeps it inside root.
            if (current == root || (current.listFiles()?.isNotEmpty() == true) || !current.delete()) break
            current = current.parentFile
        }
    }

    private companion object {
        /**
         * MB turns the required bytes into whole megabytes for the message, rounding down.
         */
        const val MB = 1024L * 1024L
        const val MIN_FREE_BYTES = 32L * MB
        val dayFormatter = DateTimeFormatter.ISO_LOCAL_DATE
    }
}
