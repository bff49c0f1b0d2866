/*
 * Holds the user preferences as one immutable value; every field has a default, so AppSettings()
 * is already complete.
 */
package ru.talnetix.camera.domain.model

data class AppSettings(
    val userName: String = "",
    val organization: String = "Пример",
    val logoUri: String? = null,
    val minimumGpsAccuracyMeters: Float = 30f,
    val saveOriginals: Boolean = true,
    val addToSystemGallery: Boolean = false,
    val panelFormat: PanelFormat = PanelFormat.FULL,
    val geoJsonUri: String? = null,
)
