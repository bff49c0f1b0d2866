package ru.talnetix.camera.data.forest

/**
 * In WGS 84 degrees, or x and y in Web Mercator metres for the bundled map.
 */
data class GeoPoint(
    val longitude: Double,
    val latitude: Double,
)
