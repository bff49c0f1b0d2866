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
    private val settingsRepository: SettingsRepository, // Το repository ρυθμίσεων
    private val bundledResolver: BundledForestDatabaseResolver // Ο bundled resolver
) : ForestLocationResolver { // Υποστήριξη του interface ForestLocationResolver

    // Data class για να αναπαραστήσει ένα feature από το GeoJSON, συμπεριλαμβανομένης της τοποθεσίας και του πολύγωνου
    data class ForestFeature(
        val location: ForestLocation, // Τοποθεσία της δασικής περιοχής
        val polygons: List<List<List<GeoPoint>>> // Πολύγωνα που ορίζουν τη δασική περιοχή
    )

    /**
     * Holding the lock across the file read and parse means concurrent callers wait for one load
     * instead of each parsing the same file.
     */
    private val cacheMutex = Mutex() // Mutex για συγχρονισμό πρόσβασης στην cache
    private var cachedSource: String? = null // Cache για την τρέχουσα πηγή GeoJSON URI
    private var cachedFeatures: List<ForestFeature> = emptyList() // Cache για τα αναλυμένα features

    // Resolves the forest location for the given coordinates.
    override suspend fun resolve(latitude: Double, longitude: Double): ForestLocation? = withContext(Dispatchers.IO) {
        val source = settingsRepository.settings.first().geoJsonUri // Παίρνει το GeoJSON URI από τις ρυθμίσεις
        // The bundled database is used only when no URI is set. A set URI that yields no match
        // returns null.
        if (source == null) return@withContext bundledResolver.resolve(latitude, longitude) // Αν δεν υπάρχει, χρησιμοποιεί τον bundled resolver
        val point = GeoPoint(longitude = longitude, latitude = latitude) // Δημιουργεί ένα GeoPoint από τις συντεταγμένες
        // Ελέγχει αν το GeoPoint βρίσκεται μέσα σε κάποιο από τα πολύγωνα των features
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
        if (cachedSource == source) return@withLock cachedFeatures // Αν το source είναι το ίδιο με το cached, επιστρέφει το cached
        // Any exception is swallowed here: a missing stream, a read error, or invalid JSON thrown
        // by the JSONObject constructor in parse().
        val loaded = runCatching {
            openSource(source).use { stream -> // Ανοίγει το GeoJSON αρχείο ως InputStream
                parse(BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).readText()) // Διαβάζει το περιεχόμενο και το αναλύει
            }
        }.getOrDefault(emptyList()) // Αν υπάρχει σφάλμα, επιστρέφει κενή λίστα
        cachedFeatures = loaded // Ενημερώνει την cache
        cachedSource = source
        loaded
    }

    // Opens an InputStream for the given source URI.
    private fun openSource(source: String): InputStream =
        context.contentResolver.openInputStream(Uri.parse(source)) // Χρησιμοποιεί το ContentResolver με το URI
            ?: error("Не удалось открыть GeoJSON") // Αν δεν μπορεί να ανοίξει το stream, ρίχνει σφάλμα

    // Αναλύει το JSON String και δημιουργεί μια λίστα από ForestFeatures
    internal fun parse(json: String): List<ForestFeature> {
        val features = JSONObject(json).optJSONArray("features") ?: return emptyList() // Παίρνει τον πίνακα "features"
        return buildList {
            for (index in 0 until features.length()) { // Διατρέχει κάθε feature
                val feature = features.optJSONObject(index) ?: continue // Παίρνει το αντικείμενο του feature
                val properties = feature.optJSONObject("properties") ?: JSONObject() // Παίρνει το αντικείμενο "properties"
                val geometry = feature.optJSONObject("geometry") ?: continue // Παίρνει το αντικείμενο "geometry"
                // Features without a forestry or quarter are skipped entirely. A missing allotment
                // only gets a placeholder.
                val forestry = properties.firstText("forestry", "лесничество") ?: continue // Παίρνει το όνομα του δασαρχείου
                val quarter = properties.firstText("quarter", "квартал") ?: continue // Παίρνει τον αριθμό του τετραγώνου
                val allotment = properties.firstText("allotment", "выдел") ?: "не определён" // Παίρνει το τμήμα ή την προεπιλεγμένη τιμή
                val polygons = parseGeometry(geometry) // Αναλύει τη "geometry" για να πάρει τα πολύγωνα
                if (polygons.isNotEmpty()) add( // Αν υπάρχουν πολύγωνα, προσθέτει το feature στη λίστα
                    ForestFeature(
                        location = ForestLocation( // Δημιουργεί το ForestLocation
                            forestry = forestry,
                            districtForestry = properties.firstText("districtForestry", "district_forestry", "участковое_лесничество"), // Παίρνει το όνομα του τοπικού δασαρχείου
                            quarter = quarter,
                            allotment = allotment
                        ),
                        polygons = polygons // Περνά τα πολύγωνα
                    )
                )
            }
        }
    }

    // Αναλύει το "geometry" του GeoJSON feature για να εξάγει λίστα από πολύγωνα.
    private fun parseGeometry(geometry: JSONObject): List<List<List<GeoPoint>>> {
        val coords = geometry.optJSONArray("coordinates") ?: return emptyList() // Παίρνει τις συντεταγμένες
        return when (geometry.optString("type")) {
            "Polygon" -> listOfNotNull(parsePolygon(coords)) // Αν είναι απλό Polygon
            "MultiPolygon" -> buildList { // Αν είναι MultiPolygon
                // A null or empty member polygon is skipped, so the result can be shorter than the
                // MultiPolygon array.
                for (index in 0 until coords.length()) add(parsePolygon(coords.optJSONArray(index)) ?: continue) // Διατρέχει και αναλύει κάθε Polygon μέσα στο MultiPolygon
            }
            else -> emptyList() // Αν είναι άλλος τύπος, επιστρέφει κενή λίστα
        }
    }

    // Αναλύει ένα JSONArray που αντιπροσωπεύει ένα Polygon και το μετατρέπει σε λίστα από λίστες GeoPoint.
    private fun parsePolygon(value: JSONArray?): List<List<GeoPoint>>? {
        if (value == null) return null
        return buildList<List<GeoPoint>> {
            for (ringIndex in 0 until value.length()) { // Διατρέχει τα "rings" του πολύγωνου
                val ring = value.optJSONArray(ringIndex) ?: continue // Παίρνει το ring
                val points = buildList {
                    for (pointIndex in 0 until ring.length()) { // Διατρέχει τα σημεία του ring
                        val point = ring.optJSONArray(pointIndex) ?: continue // Παίρνει το σημείο
                        // GeoJSON positions are [longitude, latitude, ...]. For [37.6, 55.7, 150]
                        // the third value is ignored. A non-numeric entry becomes NaN rather than
                        // skipping the point.
                        if (point.length() >= 2) add(GeoPoint(longitude = point.optDouble(0), latitude = point.optDouble(1))) // Δημιουργεί GeoPoint και το προσθέτει
                    }
                }
                // Dropping a short ring shifts the index of every ring after it within this
                // polygon.
                if (points.size >= 3) add(points) // Το ring είναι έγκυρο μόνο αν έχει τουλάχιστον 3 σημεία
            }
        }.takeIf { it.isNotEmpty() } // Επιστρέφει τη λίστα αν δεν είναι κενή, αλλιώς null
    }

    // Επιστρέφει την πρώτη μη κενή τιμή από ένα JSONObject, ελέγχοντας μια σειρά από keys.
    private fun JSONObject.firstText(vararg keys: String): String? {
        for (key in keys) {
            // optString yields an empty string for an absent key, so absent and blank values both
            // fall through to the next key.
            val text = optString(key).trim() // Παίρνει την τιμή και αφαιρεί κενά
            if (text.isNotBlank()) return text // Αν δεν είναι κενή, την επιστρέφει
        }
        return null // Αν δεν βρεθεί καμία, επιστρέφει null
    }
}
