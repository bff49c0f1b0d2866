package ru.talnetix.camera.data.forest

import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.tan

object WebMercator {
    private const val EARTH_RADIUS_METERS = 6_378_137.0
    private const val MAX_LATITUDE = 85.05112878

    /**
     * Spherical Web Mercator (EPSG:3857): x in the longitude field, y in the latitude field.
     */
    fun fromWgs84(latitude: Double, longitude: Double): GeoPoint {
        val clamped = latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE)
        val x = EARTH_RADIUS_METERS * Math.toRadians(longitude)
        val y = EARTH_RADIUS_METERS * ln(tan(PI / 4 + Math.toRadians(clamped) / 2))
        return GeoPoint(longitude = x, latitude = y)
    }
}
