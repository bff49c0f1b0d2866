package ru.talnetix.camera.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Access to the photos table. Reads come back as PhotoEntity rows; the flows re-emit after every
 * write to the table.
 */
@Dao
interface PhotoDao {
    /**
     * Fails when a row with the same id already exists; it never replaces one.
     */
    @Insert
    suspend fun insert(photo: PhotoEntity)

    @Query("SELECT * FROM photos ORDER BY captured_at_utc DESC")
    fun observeAll(): Flow<List<PhotoEntity>>

    @Query("SELECT * FROM photos WHERE id = :id LIMIT 1")
    fun observeById(id: String): Flow<PhotoEntity?>

    @Query("SELECT * FROM photos WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): PhotoEntity?

    @Query("SELECT thumbnail_uri FROM photos WHERE thumbnail_uri IS NOT NULL")
    suspend fun thumbnailUris(): List<String>

    /**
     * Returns the number of rows deleted.
     */
    @Query("DELETE FROM photos WHERE id = :id")
    suspend fun deleteById(id: String): Int

    @Query("UPDATE photos SET thumbnail_uri = NULL, updated_at = :updatedAt")
    suspend fun clearThumbnailReferences(updatedAt: Long)
}
