/*
 * Carries one photo's metadata: capture time, coordinates, forest location fields, author, device,
 * and image URIs with hash strings.
 */
package ru.talnetix.camera.domain.model

/**
 * Only the stamped image's URI and hash are non-null; the original and thumbnail may be absent.
 */
data class PhotoRecord(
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
