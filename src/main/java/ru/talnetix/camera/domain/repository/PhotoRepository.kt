package ru.talnetix.camera.domain.repository

import kotlinx.coroutines.flow.Flow
import ru.talnetix.camera.domain.model.ArchiveFilter
import ru.talnetix.camera.domain.model.PhotoRecord

interface PhotoRepository {
    fun observePhotos(filter: Flow<ArchiveFilter>): Flow<List<PhotoRecord>>

    fun observePhoto(id: String): Flow<PhotoRecord?>

    suspend fun getPhoto(id: String): PhotoRecord?

    suspend fun savePhoto(photo: PhotoRecord)

    suspend fun deletePhoto(id: String)

    /**
     * Returns the thumbnail URIs whose references were cleared, so their files can be deleted.
     */
    suspend fun clearThumbnailReferences(): List<String>
}
