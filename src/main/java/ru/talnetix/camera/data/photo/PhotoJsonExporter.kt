/*
 * Writes one PhotoRecord's metadata to a JSON file in an "exports" folder under the app's cache
 * directory and returns that file. The work runs on the IO dispatcher, so callers can suspend on
 * it from the main thread.
 */
package ru.talnetix.camera.data.photo

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.talnetix.camera.domain.model.PhotoRecord
import java.io.File
import javax.inject.Inject
import kotlin.io.writeText
import kotlin.text.Charsets

class PhotoJsonExporter @Inject constructor(
    @param:ApplicationContext private val context: Context
) {
    suspend fun export(photo: PhotoRecord): File = withContext(Dispatchers.IO) {
        // The return value of mkdirs is ignored, so an existing folder is fine, and a folder that
        // cannot be created shows up later as a failure in writeText.
        val exportDirectory = File(context.cacheDir, "exports").apply { mkdirs() }
        // The name depends only on shortId, so exporting the same photo again replaces the earlier
        // file.
        val file = File(exportDirectory, "talnetix_${photo.shortId}.json")
        // Nullable fields fall back to JSONObject.NULL so the key still appears with a JSON null.
        // A plain Kotlin null passed to put would remove the key instead. locationSource is
        // written by its enum name, and toString(2) indents the output by two spaces.
        val json = JSONObject()
            .put("id", photo.id)
            .put("shortId", photo.shortId)
            .put("capturedAtUtc", photo.capturedAtUtc)
            .put("timezone", photo.timezone)
            .put("latitude", photo.latitude)
            .put("longitude", photo.longitude)
            .put("accuracyMeters", photo.accuracyMeters ?: JSONObject.NULL)
            .put("forestry", photo.forestry ?: JSONObject.NULL)
            .put("districtForestry", photo.districtForestry ?: JSONObject.NULL)
            .put("quarter", photo.quarter ?: JSONObject.NULL)
            .put("allotment", photo.allotment ?: JSONObject.NULL)
            .put("locationSource", photo.locationSource.name)
            .put("userName", photo.userName ?: JSONObject.NULL)
            .put("organization", photo.organization ?: JSONObject.NULL)
            .put("deviceModel", photo.deviceModel)
            .put("originalUri", photo.originalUri ?: JSONObject.NULL)
            .put("stampedUri", photo.stampedUri)
            .put("thumbnailUri", photo.thumbnailUri ?: JSONObject.NULL)
            .put("originalSha256", photo.originalSha256 ?: JSONObject.NULL)
            .put("stampedSha256", photo.stampedSha256)
            .put("createdAt", photo.createdAt)
            .toString(2)
        // writeText replaces any existing content of the file.
        file.writeText(json, Charsets.UTF_8)
        file
    }
}
