/*
 * Serves photo records from the Room database and filters them in memory against a changing
 * archive filter. Writes and deletions run inside Room transactions. A deletion reads the record
 * first so it can be handed to the file store after the row is gone. Clearing thumbnails returns
 * the URIs stored just before they were cleared.
 */
package ru.talnetix.camera.data.repository

import androidx.room.withTransaction
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import ru.talnetix.camera.data.local.TalnetixDatabase
import ru.talnetix.camera.data.local.PhotoDao
import ru.talnetix.camera.data.local.toDomain
import ru.talnetix.camera.data.local.toEntity
import ru.talnetix.camera.data.photo.PhotoFileStore
import ru.talnetix.camera.domain.model.ArchiveFilter
import ru.talnetix.camera.domain.model.PhotoRecord
import ru.talnetix.camera.domain.repository.PhotoRepository

@Singleton
class RoomPhotoRepository @Inject constructor(
    private val database: TalnetixDatabase,
    private val dao: PhotoDao,
    private val fileStore: PhotoFileStore
) : PhotoRepository {
    /**
     * The filter runs again whenever the rows or the filter change, and nothing is emitted until
     * both flows have emitted once.
     */
    override fun observePhotos(filter: Flow<ArchiveFilter>): Flow<List<PhotoRecord>> =
        dao.observeAll().combine(filter) { rows, activeFilter ->
            rows.asSequence()
                .map { it.toDomain() }
                .filter { it.matches(activeFilter) }
                .toList()
        }

    override fun observePhoto(id: String): Flow<PhotoRecord?> =
        dao.observeById(id).map { it?.toDomain() }

    override suspend fun getPhoto(id: String): PhotoRecord? = dao.getById(id)?.toDomain()

    override suspend fun savePhoto(photo: PhotoRecord) {
        database.withTransaction {
            dao.insert(photo.toEntity())
        }
    }

    override suspend fun deletePhoto(id: String) = withContext(Dispatchers.IO) {
        // An unknown id returns quietly, and the record is read before deletion because the file
        // store needs it afterwards.
        val photo = dao.getById(id)?.toDomain() ?: return@withContext
        database.withTransaction {
            dao.deleteById(id)
        }
        // This runs only after the transaction has completed without throwing.
        fileStore.deletePhotoFiles(photo)
    }

    /**
     * Reading and clearing happen in one transaction, so the returned list matches what was
     * cleared.
     */
    override suspend fun clearThumbnailReferences(): List<String> = database.withTransaction {
        val uris = dao.thumbnailUris()
        dao.clearThumbnailReferences(System.currentTimeMillis())
        uris
    }

    private fun PhotoRecord.matches(filter: ArchiveFilter): Boolean {
        // Every criterion must hold, and a blank text criterion or a null bound is skipped.
        val query = filter.query.trim().lowercase()
        val uniqueId = filter.uniqueId
        // The window is half-open: with bounds 100 and 200, a capture at 100 passes and one at 200
        // fails.
        if (filter.fromUtc != null && capturedAtUtc < filter.fromUtc) return false
        if (filter.toUtcExclusive != null && capturedAtUtc >= filter.toUtcExclusive) return false
        if (filter.forestry.isNotBlank() && !forestry.containsIgnoreCase(filter.forestry)) return false
        if (filter.quarter.isNotBlank() && !quarter.containsIgnoreCase(filter.quarter)) return false
        if (filter.allotment.isNotBlank() && !allotment.containsIgnoreCase(filter.allotment)) return false
        if (filter.userName.isNotBlank() && !userName.containsIgnoreCase(filter.userName)) return false
        if (uniqueId.isNotBlank()) {
            val hasUniqueIdMatch = id.contains(uniqueId, ignoreCase = true) ||
                shortId.contains(uniqueId, ignoreCase = true)
            if (!hasUniqueIdMatch) return false
        }
        if (query.isNotBlank()) {
            // The fields are joined with spaces, so a query can match across two adjacent fields.
            val searchable = listOf(id, shortId, forestry, districtForestry, quarter, allotment, userName, organization)
                .joinToString(" ")
                .lowercase()
            if (!searchable.contains(query)) return false
        }
        return true
    }

    // A missing value never matches; the needle is trimmed before comparing.
    private fun String?.containsIgnoreCase(needle: String): Boolean =
        this != null && contains(needle.trim(), ignoreCase = true)
}
