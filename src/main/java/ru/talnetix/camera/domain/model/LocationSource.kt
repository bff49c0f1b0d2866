/*
 * Origin of a location value: GeoJSON data, manual entry, or unknown.
 */
package ru.talnetix.camera.domain.model

enum class LocationSource {
    GEOJSON,
    MANUAL,
    UNKNOWN,
}
