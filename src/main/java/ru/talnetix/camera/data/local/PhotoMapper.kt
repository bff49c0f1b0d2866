/*
 * Converts between the Room row PhotoEntity and the domain PhotoRecord, so the storage layer and
 * the rest of the app can each work with their own type. Both directions copy each PhotoEntity
 * field one to one by name, with no defaults, checks or transformations.
 */
package ru.talnetix.camera.data.local

import ru.talnetix.camera.domain.model.PhotoRecord

/**
 * Nullable columns such as accuracyMeters or originalUri stay null in the result; a column added
 * to PhotoEntity must be passed here and in toEntity too.
 */
fun PhotoEntity.toDomain(): PhotoRecord =
    PhotoRecord(
        id = id,
        shortId = shortId,
        capturedAtUtc = capturedAtUtc,
        timezone = timezone,
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters,
        forestry = forestry,
        districtForestry = districtForestry,
        quarter = quarter,
        allotment = allotment,
        locationSource = locationSource,
        userName = userName,
        organization = organization,
        deviceModel = deviceModel,
        originalUri = originalUri,
        stampedUri = stampedUri,
        thumbnailUri = thumbnailUri,
        originalSha256 = originalSha256,
        stampedSha256 = stampedSha256,
        createdAt = createdAt,
        updatedAt = updatedAt
    )

/**
 * Produces the row form for Room; createdAt and updatedAt are copied as given, so any timestamp
 * update has to happen before this call.
 */
fun PhotoRecord.toEntity(): PhotoEntity =
    PhotoEntity(
        id = id,
        shortId = shortId,
        capturedAtUtc = capturedAtUtc,
        timezone = timezone,
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters,
        forestry = forestry,
        districtForestry = districtForestry,
        quarter = quarter,
        allotment = allotment,
        locationSource = locationSource,
        userName = userName,
        organization = organization,
        deviceModel = deviceModel,
        originalUri = originalUri,
        stampedUri = stampedUri,
        thumbnailUri = thumbnailUri,
        originalSha256 = originalSha256,
        stampedSha256 = stampedSha256,
        createdAt = createdAt,
        updatedAt = updatedAt
    )
