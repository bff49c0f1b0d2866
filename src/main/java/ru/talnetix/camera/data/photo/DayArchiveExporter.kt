/*
 * Packs one day's photos into a zip in the app cache and returns the archive file with its photo
 * count. The work runs on the IO dispatcher. It first purges archives older than seven days. It
 * then streams each photo, ordered by capture time, into a temporary zip while hashing it, and
 * rejects any photo whose hash differs from its stamped SHA-256. After all photos it appends a
 * JSON manifest and moves the temporary file to the final name. On any failure the temporary file
 * is deleted.
 */
package ru.talnetix.camera.data.photo

import android.content.Context
import android.net.Uri
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.inject.Inject
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.talnetix.camera.domain.model.PhotoDayGroup
import ru.talnetix.camera.domain.model.PhotoRecord
import ru.talnetix.camera.domain.usecase.PhotoFileNameFactory

class DayArchiveExporter @Inject constructor(
    @ApplicationContext private val context: Context,
    private val fileNameFactory: PhotoFileNameFactory
) {
    suspend fun export(group: PhotoDayGroup): DayArchiveExport = withContext(Dispatchers.IO) {
        require(group.photos.isNotEmpty()) { "В папке нет фотографий" }
        // The result of mkdirs is ignored, so the check below also catches a plain file already
        // sitting at this path.
        val directory = File(context.cacheDir, ARCHIVE_DIRECTORY).apply { mkdirs() }
        check(directory.isDirectory) { "Не удалось подготовить папку для архива" }
        // Cleanup runs before the new temporary file exists, so it removes only stale leftovers,
        // including abandoned .tmp files.
        removeExpiredArchives(directory)

        // The name depends only on date and count, so re-exporting a day with 5 photos replaces
        // the earlier ..._5.zip.
        val archiveName = "talnetix-camera_${group.date}_${group.photos.size}.zip"
        val target = File(directory, archiveName)
        // A unique temporary file in the same directory keeps a half-written zip from ever
        // carrying the final name.
        val temporary = File.createTempFile("day_${group.date}_", ".zip.tmp", directory)
        try {
            val photosToPack = group.photos.sortedBy { it.capturedAtUtc }
            val manifestPhotos = JSONArray()

            ZipOutputStream(BufferedOutputStream(temporary.outputStream())).use { zip ->
                photosToPack.forEach { photo ->
                    coroutineContext.ensureActive()
                    // The extension from the factory is dropped because every entry is given .jpg.
                    val baseName = fileNameFactory.create(
                        capturedAtUtc = photo.capturedAtUtc,
                        timezone = photo.timezone,
                        shortId = photo.shortId
                    ).substringBeforeLast('.')
                    // Up to the last 12 letters and digits of the id keep entries distinct when
                    // two photos share a base name, for example id "ab-cd" gives suffix "abcd".
                    val suffix = photo.id.filter { it.isLetterOrDigit() }.takeLast(12)
                    val entryName = "photos/${baseName}_${suffix}.jpg"
                    val actualHash = writePhoto(zip, photo, entryName)
                    // The packed bytes must still match the hash recorded when the photo was stamped
                    check(actualHash.equals(photo.stampedSha256, ignoreCase = true)) {
                        "Файл ${photo.shortId} изменён. Проверьте целостность фотографии"
                    }
                    manifestPhotos.put(photo.toManifestJson(entryName, actualHash))
                }

                // The manifest is written only after every photo has passed its hash check.
                zip.putNextEntry(ZipEntry(MANIFEST_FILE))
                val manifest = JSONObject().apply {
                    put("schemaVersion", 1)
                    put("organization", "Лесотех")
                    put("date", group.date.toString())
                    put("photoCount", group.photos.size)
                    put(
                        "exportedAtUtc",
                        DateTimeFormatter.ISO_INSTANT.format(Instant.now())
                    )
                    put("photos", manifestPhotos)
                }
                // toString(2) indents the manifest JSON by two spaces.
                zip.write(manifest.toString(2).toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            }

            // This runs after use has closed the zip, so the archive's central directory has been
            // written.
            check(temporary.isFile && temporary.length() > 0L) { "Архив не был создан" }
            if (target.exists()) {
                check(target.delete()) { "Не удалось обновить предыдущий архив" }
            }
            // If renameTo fails, the bytes are copied instead and the temporary file must still be
            // removed.
            if (!temporary.renameTo(target)) {
                temporary.copyTo(target, overwrite = true)
                check(temporary.delete()) { "Не удалось завершить создание архива" }
            }
            DayArchiveExport(target, group.photos.size)
        } catch (error: IOException) {
            temporary.delete()
            throw IllegalStateException(
                "Не удалось записать архив. Проверьте свободное место и доступность фотографий",
                error
            )
        } catch (error: Throwable) {
            temporary.delete()
            throw error
        }
    }

    private fun writePhoto(
        zip: ZipOutputStream,
        photo: PhotoRecord,
        entryName: String
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        openInput(photo).use { input ->
            zip.putNextEntry(ZipEntry(entryName).apply { time = photo.capturedAtUtc })
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                // A zero-byte read is skipped rather than treated as end of stream.
                if (count == 0) continue
                digest.update(buffer, 0, count)
                zip.write(buffer, 0, count)
            }
            zip.closeEntry()
        }
        // Produces 64 lowercase hex characters, and the caller compares them without regard to
        // case.
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }

    private fun openInput(photo: PhotoRecord): InputStream {
        val uri = Uri.parse(photo.stampedUri)
        // No scheme means a raw file path, "file" uses the URI path, and any other scheme goes
        // through the content resolver.
        return when (uri.scheme?.lowercase()) {
            null, "" -> readablePhotoFile(File(photo.stampedUri), photo.shortId).inputStream().buffered()
            "file" -> {
                val path = requireNotNull(uri.path) { "Некорректный путь к фотографии ${photo.shortId}" }
                readablePhotoFile(File(path), photo.shortId).inputStream().buffered()
            }
            else -> checkNotNull(context.contentResolver.openInputStream(uri)) {
                "Не удалось открыть фотографию ${photo.shortId}"
            }.buffered()
        }
    }

    private fun readablePhotoFile(file: File, shortId: String): File {
        check(file.isFile && file.canRead()) { "Файл фотографии $shortId не найден" }
        return file
    }

    private fun PhotoRecord.toManifestJson(entryName: String, actualHash: String): JSONObject =
        JSONObject().apply {
            put("id", id)
            put("shortId", shortId)
            put("capturedAtUtc", capturedAtUtc)
            put("timezone", timezone)
            put("latitude", latitude)
            put("longitude", longitude)
            // Nullable fields are written as JSON null so the key is always present.
            put("accuracyMeters", accuracyMeters ?: JSONObject.NULL)
            put("forestry", forestry ?: JSONObject.NULL)
            put("districtForestry", districtForestry ?: JSONObject.NULL)
            put("quarter", quarter ?: JSONObject.NULL)
            put("allotment", allotment ?: JSONObject.NULL)
            put("locationSource", locationSource.name)
            put("userName", userName ?: JSONObject.NULL)
            put("organization", organization ?: JSONObject.NULL)
            put("deviceModel", deviceModel)
            put("archiveEntry", entryName)
            put("stampedSha256", actualHash)
            put("createdAt", createdAt)
        }

    private fun removeExpiredArchives(directory: File) {
        // Files last modified more than seven days before now are deleted, and failed deletions
        // are ignored.
        val cutoff = System.currentTimeMillis() - ARCHIVE_MAX_AGE_MILLIS
        directory.listFiles()
            ?.filter { it.isFile && it.lastModified() < cutoff }
            ?.forEach { it.delete() }
    }

    private companion object {
        const val ARCHIVE_DIRECTORY = "shared-day-archives"
        const val MANIFEST_FILE = "manifest.json"
        /**
         * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
         */
        const val ARCHIVE_MAX_AGE_MILLIS = 7L * 24L * 60L * 60L * 1000L
    }
}
