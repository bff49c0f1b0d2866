/*
 * Tests GeoJsonForestLocationResolver against GeoJSON text built inline. The first test writes a
 * file, points the geoJsonUri setting at it and checks point lookups, including a polygon hole and
 * points outside every feature. It also checks that a rewritten file is read again only after
 * invalidate(). The second test calls parse() directly to check which property names are accepted
 * and which features are dropped. The setting is cleared after each test so that the stored URI
 * does not leak into other tests.
 */
package ru.talnetix.camera.data.forest

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import ru.talnetix.camera.data.settings.DataStoreSettingsRepository
import ru.talnetix.camera.domain.model.ForestLocation

@RunWith(AndroidJUnit4::class)
class GeoJsonForestLocationResolverTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val settings = DataStoreSettingsRepository(context)
    private val resolver = GeoJsonForestLocationResolver(context, settings, BundledForestDatabaseResolver(context))

    /**
     * Properties and coordinates are spliced in as raw JSON, so callers pass already-quoted
     * key/value pairs and bracketed arrays.
     */
    private fun feature(properties: String, type: String, coordinates: String) =
        """{"type":"Feature","properties":{$properties},"geometry":{"type":"$type","coordinates":$coordinates}}"""

    /**
     * Builds a closed ring whose first point is repeated at the end, in GeoJSON
     * longitude-then-latitude order: square(37.50, 56.00, 37.52, 56.02) spans longitude
     * 37.50–37.52 and latitude 56.00–56.02.
     */
    private fun square(west: Double, south: Double, east: Double, north: Double) =
        "[[$west,$south],[$east,$south],[$east,$north],[$west,$north],[$west,$south]]"

    private fun collection(vararg features: String) =
        """{"type":"FeatureCollection","features":[${features.joinToString(",")}]}"""

    // The hole covers the bundled map's quarter 1 point (56.0135, 37.508).
    private fun map(forestry: String) = collection(
        feature(
            """"лесничество":"$forestry","участковое_лесничество":"Южное","квартал":"5","выдел":"3"""",
            "Polygon",
            "[${square(37.50, 56.00, 37.52, 56.02)},${square(37.505, 56.01, 37.51, 56.015)}]",
        ),
        feature(
            """"forestry":"Второе","district_forestry":"Западное","quarter":"9"""",
            "MultiPolygon",
            "[[${square(38.0, 57.0, 38.1, 57.1)}],[${square(39.0, 58.0, 39.1, 58.1)}]]",
        ),
    )

    /**
     * Runs after every test, so a failed test still leaves geoJsonUri unset.
     */
    @After
    fun clearGeoJsonSetting() = runBlocking { settings.update { it.copy(geoJsonUri = null) } }

    @Test
    fun resolvesFromTheSetFileWithHolesWithoutBundledFallbackAndReloadsAfterInvalidate() = runBlocking {
        val file = File(context.filesDir, "forest.geojson").apply { writeText(map("Первое")) }
        settings.update { it.copy(geoJsonUri = Uri.fromFile(file).toString()) }

        val first = ForestLocation("Первое", "Южное", "5", "3")
        // resolve takes latitude first. Latitude 56.005 lies inside the outer square but below the
        // hole, which spans latitudes 56.01–56.015.
        assertEquals(first, resolver.resolve(56.005, 37.515))
        // The point falls in the second square of the MultiPolygon, and the feature has no
        // allotment property, so the fallback "не определён" is expected.
        assertEquals(ForestLocation("Второе", "Западное", "9", "не определён"), resolver.resolve(58.05, 39.05))
        // Null here shows that the hole excludes the point and that the bundled database is not
        // consulted while a file is set.
        assertNull(resolver.resolve(56.0135, 37.508))
        assertNull(resolver.resolve(50.0, 30.0))

        file.writeText(map("Новое"))
        // The same answer after rewriting the file shows that the parsed map is cached.
        assertEquals(first, resolver.resolve(56.005, 37.515))
        resolver.invalidate()
        assertEquals("Новое", resolver.resolve(56.005, 37.515)?.forestry)
    }

    @Test
    fun parseReadsEitherPropertyNamesAndSkipsUnusableFeatures() {
        val ring = square(37.0, 56.0, 37.1, 56.1)
        val parsed = resolver.parse(
            collection(
                feature(""""forestry":" ","лесничество":"Л","квартал":"1"""", "Polygon", "[$ring]"),
                feature(""""лесничество":"Без квартала"""", "Polygon", "[$ring]"),
                feature(""""квартал":"2"""", "Polygon", "[$ring]"),
                feature(""""forestry":"Точка","quarter":"3"""", "Point", "[37.0,56.0]"),
                feature(""""forestry":"Отрезок","quarter":"4"""", "Polygon", "[[[37.0,56.0],[37.1,56.1]]]"),
                feature(""""forestry":"Мульти","quarter":"5"""", "MultiPolygon", "[[[[37.0,56.0],[37.1,56.1]]],[$ring]]"),
            )
        )
        // Only two features survive: those without a quarter or forestry, the Point, and the
        // two-point ring are all dropped.
        assertEquals(
            listOf(ForestLocation("Л", null, "1", "не определён"), ForestLocation("Мульти", null, "5", "не определён")),
            parsed.map { it.location },
        )
        // The MultiPolygon keeps only its valid ring.
        assertEquals(1, parsed[1].polygons.size)
    }
}
