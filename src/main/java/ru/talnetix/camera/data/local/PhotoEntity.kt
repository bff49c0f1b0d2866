/*
 * Defines the Room row kept in the photos table for a photo record: capture time and timezone,
 * coordinates, forestry location fields, user and device details, file URIs and hash strings.
 */
package ru.talnetix.camera.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import ru.talnetix.camera.domain.model.LocationSource

/**
 * The id string is the only primary key, so two rows cannot share an id; Room needs a type
 * converter, such as RoomConverters, to store locationSource.
 */
@Entity(tableName = "photos")
data class PhotoEntity(
    @PrimaryKey
    val id: String,
    val shortId: String,
    val capturedAtUtc: Long,
    val timezone: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val forestry: String?,
    val districtForestry: String?,
    val quarter: String?,
    val allotment: String?,
    val locationSource: LocationSource,
    val userName: String?,
    val organization: String?,
    val deviceModel: String,
    val originalUri: String?,
    val stampedUri: String,
    val thumbnailUri: String?,
    val originalSha256: String?,
    val stampedSha256: String,
    val createdAt: Long,
    val updatedAt: Long
)
