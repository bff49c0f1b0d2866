/*
 * Holds an immutable snapshot of camera screen state. Its derived properties merge settings,
 * location and capture flags into the values the screen acts on.
 */
package ru.talnetix.camera.ui.camera

import ru.talnetix.camera.domain.model.AppSettings
import ru.talnetix.camera.domain.model.ForestLocation
import ru.talnetix.camera.domain.model.LocationReading

data class CameraUiState(
    val settings: AppSettings = AppSettings(),
    val location: LocationReading? = null,
    val locationIsFresh: Boolean = false,
    val gpsEnabled: Boolean = true,
    val locationTimedOut: Boolean = false,
    val locationError: String? = null,
    val resolvingForestLocation: Boolean = false,
    val automaticForestLocation: ForestLocation? = null,
    val manualForestLocation: ForestLocation? = null,
    val isCapturing: Boolean = false,
) {
    /**
     * A manual location always wins. The automatic one applies only when no manual one is set.
     */
    val forestLocation: ForestLocation? get() = manualForestLocation ?: automaticForestLocation
    val isManualLocation: Boolean get() = manualForestLocation != null
    /**
     * All four conditions must hold: a fresh reading, GPS on, and no capture already running.
     */
    val canCapture: Boolean
        get() = location != null &&
            locationIsFresh &&
            !isCapturing &&
            gpsEnabled
    /**
     * False when there is no reading; accuracy 25 against a setting of 10 gives true.
     */
    val accuracyIsLow: Boolean
        get() = location?.accuracyMeters
            ?.let { it > settings.minimumGpsAccuracyMeters } == true
}
