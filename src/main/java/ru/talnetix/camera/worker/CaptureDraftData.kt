/*
 * Converts a CaptureDraft to WorkManager Data and back, using the key names in Keys, so a draft
 * can travel as the input of a background work request. toWorkData writes each field flatly,
 * turning nullable and enum values into forms Data can hold. toCaptureDraft reads them back, fills
 * in defaults for optional fields and returns null when required values are missing or the capture
 * time or coordinates are unusable.
 */
package ru.talnetix.camera.worker

import androidx.work.Data
import androidx.work.workDataOf
import ru.talnetix.camera.data.photo.CaptureDraft
import ru.talnetix.camera.domain.model.ForestLocation
import ru.talnetix.camera.domain.model.LocationSource
import ru.talnetix.camera.domain.model.PanelFormat

/**
 * A null accuracy is stored as HAS_ACCURACY false plus a placeholder 0f, so a real reading of 0 m
 * stays distinct from no reading. Enums are stored by name, and the forest fields are null when
 * forestLocation is null.
 */
fun CaptureDraft.toWorkData(): Data =
    workDataOf(
        Keys.ID to id,
        Keys.SHORT_ID to shortId,
        Keys.TEMP_PATH to tempPath,
        Keys.CAPTURED_AT to capturedAtUtc,
        Keys.TIMEZONE to timezone,
        Keys.LATITUDE to latitude,
        Keys.LONGITUDE to longitude,
        Keys.HAS_ACCURACY to (accuracyMeters != null),
        Keys.ACCURACY to (accuracyMeters ?: 0f),
        Keys.FORESTRY to forestLocation?.forestry,
        Keys.DISTRICT_FORESTRY to forestLocation?.districtForestry,
        Keys.QUARTER to forestLocation?.quarter,
        Keys.ALLOTMENT to forestLocation?.allotment,
        Keys.LOCATION_SOURCE to locationSource.name,
        Keys.USER_NAME to userName,
        Keys.ORGANIZATION to organization,
        Keys.DEVICE_MODEL to deviceModel,
        Keys.LOGO_URI to logoUri,
        Keys.PANEL_FORMAT to panelFormat.name,
        Keys.SAVE_ORIGINAL to saveOriginal,
        Keys.ADD_TO_GALLERY to addToSystemGallery
    )

fun Data.toCaptureDraft(): CaptureDraft? {
    // Id, short id, temp path and timezone are required, and any one of them missing makes the
    // whole result null.
    val id = getString(Keys.ID) ?: return null
    val shortId = getString(Keys.SHORT_ID) ?: return null
    val temp = getString(Keys.TEMP_PATH) ?: return null
    val timezone = getString(Keys.TIMEZONE) ?: return null
    val forestry = getString(Keys.FORESTRY)
    val quarter = getString(Keys.QUARTER)
    val allotment = getString(Keys.ALLOTMENT)
    // A forest location is rebuilt only when forestry, quarter and allotment are all non-blank;
    // district forestry alone may be null.
    val forestLocation =
        if (forestry.isNullOrBlank() || quarter.isNullOrBlank() || allotment.isNullOrBlank()) null
        else ForestLocation(
            forestry = forestry,
            districtForestry = getString(Keys.DISTRICT_FORESTRY),
            quarter = quarter,
            allotment = allotment
        )
    // Missing or unrecognised enum names fall back to LocationSource.UNKNOWN and PanelFormat.FULL.
    // Missing strings become empty, except logoUri, which stays null, and saveOriginal defaults to
    // true.
    val draft = CaptureDraft(
        id = id,
        shortId = shortId,
        tempPath = temp,
        capturedAtUtc = getLong(Keys.CAPTURED_AT, 0L),
        timezone = timezone,
        latitude = getDouble(Keys.LATITUDE, Double.NaN),
        longitude = getDouble(Keys.LONGITUDE, Double.NaN),
        accuracyMeters = if (getBoolean(Keys.HAS_ACCURACY, false)) getFloat(Keys.ACCURACY, 0f) else null,
        forestLocation = forestLocation,
        locationSource = enumValues<LocationSource>().firstOrNull { it.name == getString(Keys.LOCATION_SOURCE) }
            ?: LocationSource.UNKNOWN,
        userName = getString(Keys.USER_NAME) ?: "",
        organization = getString(Keys.ORGANIZATION) ?: "",
        deviceModel = getString(Keys.DEVICE_MODEL) ?: "",
        logoUri = getString(Keys.LOGO_URI),
        panelFormat = enumValues<PanelFormat>().firstOrNull { it.name == getString(Keys.PANEL_FORMAT) }
            ?: PanelFormat.FULL,
        saveOriginal = getBoolean(Keys.SAVE_ORIGINAL, true),
        addToSystemGallery = getBoolean(Keys.ADD_TO_GALLERY, false)
    )
    // A missing coordinate reads as NaN and a missing time as 0. For example, input with no
    // latitude key gives NaN, which fails isFinite, so the function returns null.
    return draft.takeIf { it.capturedAtUtc > 0 && it.latitude.isFinite() && it.longitude.isFinite() }
}
