package ru.talnetix.camera.data.forest

import android.content.Context
import android.net.Uri
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.talnetix.camera.domain.model.ForestLocation
import ru.talnetix.camera.domain.repository.SettingsRepository
import ru.talnetix.camera.domain.resolver.ForestLocationResolver

/**
 * A single instance keeps one shared cache for the whole application.
 */
@Singleton
class GeoJsonForestLocationResolver @Inject constructor(
    @ApplicationContext private val context: Context,
    private val settingsRepository: SettingsRepository, // The settings repository
    private val bundledResolver: BundledForestDatabaseResolver // The bundled resolver
) : ForestLocationResolver { // Implements the ForestLocationResolver interface

    // One GeoJSON feature: its forest location and the polygons that outline it
    data class ForestFeature(
        val location: ForestLocation, // Location of the forest area
        val polygons: List<List<List<GeoPoint>>> // Polygons that outline the forest area
    )

    /**
     * Holding the lock across the file read and parse means concurrent callers wait for one load
     * instead of each parsing the same file.
     */
    private val cacheMutex = Mutex() // Guards access to the cache
    private var cachedSource: String? = null // The GeoJSON URI the cache was loaded from
    private var cachedFeatures: List<ForestFeature> = emptyList() // The parsed features

    // Resolves the forest location for the given coordinates.
    override suspend fun resolve(latitude: Double, longitude: Double): ForestLocation? = withContext(Dispatchers.IO) {
        val source = settingsRepository.settings.first().geoJsonUri // The GeoJSON URI from the settings
        // The bundled database is used only when no URI is set. A set URI that yields no match
        // returns null.
        if (source == null) return@withContext bundledResolver.resolve(latitude, longitude) // None set: the bundled resolver answers
        val point = GeoPoint(longitude = longitude, latitude = latitude) // A GeoPoint from the coordinates
        // The first feature with a polygon that contains the point
        loadFeatures(source).firstOrNull { feature ->
            feature.polygons.any { polygon -> GeoMath.contains(point, polygon) }
        }?.location
    }

    // Invalidates the cached features, forcing a reload on next access.
    suspend fun invalidate() = cacheMutex.withLock {
        // Clearing the source too forces a reload even when the URI is unchanged, for example when
        // the file behind it was rewritten.
        cachedSource = null
        cachedFeatures = emptyList()
    }

    // Loads and caches features from the given source URI.
    private suspend fun loadFeatures(source: String): List<ForestFeature> = cacheMutex.withLock {
        // A failed load is cached as an empty list too, so a broken source is not retried until
        // the URI changes or invalidate() is called. While that empty list is cached, every lookup
        // returns null; it does not fall back to the bundled resolver.
        if (cachedSource == source) return@withLock cachedFeatures // Same source as cached: the cached features
        // Any exception is swallowed here: a missing stream, a read error, or invalid JSON thrown
        // by the JSONObject constructor in parse().
        val loaded = runCatching {
            openSource(source).use { stream -> // Opens the GeoJSON file as an InputStream
                parse(BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).readText()) // Reads the text and parses it
            }
        }.getOrDefault(emptyList()) // On any error, an empty list
        cachedFeatures = loaded // Updates the cache
        cachedSource = source
        loaded
    }

    // Opens an InputStream for the given source URI.
    private fun openSource(source: String): InputStream =
        context.contentResolver.openInputStream(Uri.parse(source)) // Through the ContentResolver
            ?: error("Не удалось открыть GeoJSON") // Throws when no stream can be opened

    // Parses the JSON text into a list of ForestFeatures.
    internal fun parse(json: String): List<ForestFeature> {
        val features = JSONObject(json).optJSONArray("features") ?: return emptyList() // The "features" array
        return buildList {
            for (index in 0 until features.length()) { // Each feature in turn
                val feature = features.optJSONObject(index) ?: continue // The feature object
                val properties = feature.optJSONObject("properties") ?: JSONObject() // Its "properties" object
                val geometry = feature.optJSONObject("geometry") ?: continue // Its "geometry" object
                // Features without a forestry or quarter are skipped entirely. A missing allotment
                // only gets a placeholder.
                val forestry = properties.firstText("forestry", "лесничество") ?: continue // The forestry name
                val quarter = properties.firstText("quarter", "квартал") ?: continue // The quarter number
                val allotment = properties.firstText("allotment", "выдел") ?: "не определён" // The allotment, or the placeholder
                val polygons = parseGeometry(geometry) // The polygons from "geometry"
                if (polygons.isNotEmpty()) add( // Only a feature with polygons is added
                    ForestFeature(
                        location = ForestLocation( // Builds the ForestLocation
                            forestry = forestry,
                            districtForestry = properties.firstText("districtForestry", "district_forestry", "участковое_лесничество"), // The district forestry name
                            quarter = quarter,
                            allotment = allotment
                        ),
                        polygons = polygons // Passes the polygons
                    )
                )
            }
        }
    }

    // Parses a GeoJSON feature's "geometry" into a list of polygons.
    private fun parseGeometry(geometry: JSONObject): List<List<List<GeoPoint>>> {
        val coords = geometry.optJSONArray("coordinates") ?: return emptyList() // The coordinates
        return when (geometry.optString("type")) {
            "Polygon" -> listOfNotNull(parsePolygon(coords)) // A single Polygon
            "MultiPolygon" -> buildList { // A MultiPolygon
                // A null or empty member polygon is skipped, so the result can be shorter than the
                // MultiPolygon array.
                for (index in 0 until coords.length()) add(parsePolygon(coords.optJSONArray(index)) ?: continue) // Parses each Polygon in the MultiPolygon
            }
            else -> emptyList() // Any other type: an empty list
        }
    }

    // Parses a JSONArray holding one Polygon into a list of GeoPoint rings.
    private fun parsePolygon(value: JSONArray?): List<List<GeoPoint>>? {
        if (value == null) return null
        return buildList<List<GeoPoint>> {
            for (ringIndex in 0 until value.length()) { // Each ring of the polygon
                val ring = value.optJSONArray(ringIndex) ?: continue // The ring
                val points = buildList {
                    for (pointIndex in 0 until ring.length()) { // Each point of the ring
                        val point = ring.optJSONArray(pointIndex) ?: continue // The point
                        // GeoJSON positions are [longitude, latitude, ...]. For [37.6, 55.7, 150]
                        // the third value is ignored. A non-numeric entry becomes NaN rather than
                        // skipping the point.
                        if (point.length() >= 2) add(GeoPoint(longitude = point.optDouble(0), latitude = point.optDouble(1))) // Adds it as a GeoPoint
                    }
                }
                // Dropping a short ring shifts the index of every ring after it within this
                // polygon.
                if (points.size >= 3) add(points) // A ring is valid only with at least 3 points
            }
        }.takeIf { it.isNotEmpty() } // The list, or null when it is empty
    }

    // Returns the first non-blank value of a JSONObject, trying the keys in order.
    private fun JSONObject.firstText(vararg keys: String): String? {
        for (key in keys) {
            // optString yields an empty string for an absent key, so absent and blank values both
            // fall through to the next key.
            val text = optString(key).trim() // The value, trimmed
            if (text.isNotBlank()) return text // Returned if not blank
        }
        return null // None found
    }
}
