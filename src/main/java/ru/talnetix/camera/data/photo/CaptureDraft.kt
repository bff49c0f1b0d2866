package ru.talnetix.camera.data.photo

import ru.talnetix.camera.domain.model.ForestLocation
import ru.talnetix.camera.domain.model.LocationSource
import ru.talnetix.camera.domain.model.PanelFormat

/**
 * Everything the background pipeline needs about one shot, taken when the shutter is pressed.
 */
data class CaptureDraft(
    val id: String,
    val shortId: String,
    val tempPath: String,
    val capturedAtUtc: Long,
    val timezone: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val forestLocation: ForestLocation?,
    val locationSource: LocationSource,
    val userName: String,
    val organization: String,
    val deviceModel: String,
    val logoUri: String?,
    val panelFormat: PanelFormat,
    val saveOriginal: Boolean,
    val addToSystemGallery: Boolean,
)
