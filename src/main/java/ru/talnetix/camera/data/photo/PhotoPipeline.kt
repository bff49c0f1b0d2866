/*
 * Turns a CaptureDraft into a stored PhotoRecord. It checks the temporary shot, resolves the
 * output paths and checks free space, then hashes the temporary file. Next it optionally copies
 * the original, renders the stamped image and thumbnail, hashes the stamped image, saves the
 * record, optionally adds the image to the gallery, and finally deletes the temporary file. Calls
 * are idempotent per draft id, because an existing record is returned without reprocessing.
 */
package ru.talnetix.camera.data.photo

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.talnetix.camera.domain.model.PhotoRecord
import ru.talnetix.camera.domain.repository.PhotoRepository
import ru.talnetix.camera.domain.usecase.PhotoFileNameFactory
import ru.talnetix.camera.domain.usecase.Sha256
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PhotoPipeline @Inject constructor(
    private val fileStore: PhotoFileStore,
    private val renderer: PhotoStampRenderer,
    private val fileNameFactory: PhotoFileNameFactory,
    private val sha256: Sha256,
    private val repository: PhotoRepository
) {
    suspend fun process(draft: CaptureDraft): PhotoRecord = withContext(Dispatchers.IO) {
        // If a record with this id already exists, the draft was handled before. The leftover
        // temporary file is discarded and the stored record is returned unchanged.
        repository.getPhoto(draft.id)?.let {
            File(draft.tempPath).delete()
            return@withContext it
        }
        val temporary = File(draft.tempPath)
        // Throws IllegalStateException when the temporary file is missing, unreadable or empty,
        // before any output is written.
        check(temporary.isFile && temporary.canRead() && temporary.length() > 0L) { "Временный снимок не создан или недоступен" }

        val fileName = fileNameFactory.create(draft.capturedAtUtc, draft.timezone, draft.shortId)
        val outputs = fileStore.outputFiles(draft.capturedAtUtc, draft.timezone, fileName)
        // Free space is checked in the stamped file's folder, or on the file itself if it has no
        // parent, using the temporary file's size as the amount.
        fileStore.ensureEnoughSpace(outputs.stamped.parentFile ?: outputs.stamped, temporary.length())

        // Hashed before copying or rendering so the digest describes the untouched capture. It is
        // kept only when saveOriginal is true.
        val originalHash = sha256.of(temporary)
        if (draft.saveOriginal) copyAtomically(temporary, outputs.original)
        renderer.render(temporary, outputs.stamped, outputs.thumbnail, draft)
        // If the renderer left no readable, non-empty stamped file, this throws. No record is
        // saved and the temporary file stays.
        check(outputs.stamped.isFile && outputs.stamped.canRead() && outputs.stamped.length() > 0L)
        val stampedHash = sha256.of(outputs.stamped)

        val now = System.currentTimeMillis()
        val photo = PhotoRecord(
            id = draft.id,
            shortId = draft.shortId,
            capturedAtUtc = draft.capturedAtUtc,
            timezone = draft.timezone,
            latitude = draft.latitude,
            longitude = draft.longitude,
            accuracyMeters = draft.accuracyMeters,
            forestry = draft.forestLocation?.forestry,
            districtForestry = draft.forestLocation?.districtForestry,
            quarter = draft.forestLocation?.quarter,
            allotment = draft.forestLocation?.allotment,
            locationSource = draft.locationSource,
            userName = draft.userName.ifBlank { null },
            organization = draft.organization.ifBlank { null },
            deviceModel = draft.deviceModel,
            originalUri = if (draft.saveOriginal) Uri.fromFile(outputs.original).toString() else null,
            stampedUri = Uri.fromFile(outputs.stamped).toString(),
            thumbnailUri = Uri.fromFile(outputs.thumbnail).toString(),
            originalSha256 = if (draft.saveOriginal) originalHash else null,
            stampedSha256 = stampedHash,
            createdAt = now,
            updatedAt = now
        )
        // The record is persisted before the gallery step. If addToGallery throws, the temporary
        // file remains, and the next call with this id returns early at the repository check and
        // deletes it.
        repository.savePhoto(photo)
        if (draft.addToSystemGallery) {
            fileStore.addToGallery(outputs.stamped, fileName, draft.capturedAtUtc, outputs.dayDirectoryName)
        }
        // Reached only after every step succeeded.
        temporary.delete()
        photo
    }

    /**
     * Copies into a ".part" sibling and then renames it, so the destination never holds a partly
     * written copy.
     */
    private fun copyAtomically(source: File, destination: File) {
        destination.parentFile?.mkdirs()
        // Removes a stale ".part" left by an earlier failed attempt.
        val temporary = File(destination.parentFile, "${destination.name}.part").apply { delete() }
        source.inputStream().buffered().use { input -> temporary.outputStream().buffered().use { output -> input.copyTo(output) } }
        // The old destination is deleted first because File.renameTo can fail when the target
        // exists. A failed rename throws with the given message.
        if (destination.exists()) destination.delete()
        check(temporary.renameTo(destination)) { "Не удалось сохранить оригинал" }
    }
}
