/*
 * One coordinate fix with optional accuracy and capture time in milliseconds.
 */
package ru.talnetix.camera.domain.model

data class LocationReading(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val capturedAtMillis: Long,
)
