/*
 * Checks how the DataStore settings repository normalises values on write, and that saving a
 * GeoJSON URI through SettingsViewModel makes GeoJsonForestLocationResolver read the file again.
 * Both tests write to the app's real settings store. The snapshot taken when the class is built is
 * written back after each test, and the Main dispatcher set by the GeoJSON test is reset at the
 * same point. The view model test drives save and waits for both its confirmation message and the
 * settings flow before resolving a point.
 */
package ru.talnetix.camera

import android.net.Uri
import androidx.room.Room
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import ru.talnetix.camera.TestPhotos.app
import ru.talnetix.camera.data.forest.BundledForestDatabaseResolver
import ru.talnetix.camera.data.forest.GeoJsonForestLocationResolver
import ru.talnetix.camera.data.local.TalnetixDatabase
import ru.talnetix.camera.data.photo.PhotoFileStore
import ru.talnetix.camera.data.repository.RoomPhotoRepository
import ru.talnetix.camera.data.settings.DataStoreSettingsRepository
import ru.talnetix.camera.ui.settings.SettingsViewModel

/** Job 14's rules: what the settings store keeps, and a changed GeoJSON file dropping the cache. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalCoroutinesApi::class)
class SettingsRulesTest {
    private val repository = DataStoreSettingsRepository(app)
    // DataStore keeps its instance across Robolectric tests: what these tests found is put back.
    private val found = runBlocking { repository.settings.first() }

    @After fun restoreSettings() {
        Dispatchers.resetMain()
        runBlocking { repository.update { found } }
    }

    @Test fun storeClampsAccuracyAndDropsBlankUris() = runBlocking {
        // An accuracy of 0 is raised to 1; a blank logo URI and an empty GeoJSON URI are both
        // stored as null.
        repository.update { it.copy(minimumGpsAccuracyMeters = 0f, logoUri = "  ", geoJsonUri = "") }
        val low = repository.settings.first()
        assertEquals(1f, low.minimumGpsAccuracyMeters)
        assertNull(low.logoUri)
        assertNull(low.geoJsonUri)
        // 1000 m is lowered to the 500 m ceiling, and a non-blank URI is kept as given.
        repository.update { it.copy(minimumGpsAccuracyMeters = 1000f, logoUri = "content://logo") }
        val high = repository.settings.first()
        assertEquals(500f to "content://logo", high.minimumGpsAccuracyMeters to high.logoUri)
    }

    @Test fun savingAnotherGeoJsonFileDropsTheResolverCache() = runBlocking {
        // An unconfined Main dispatcher makes work the view model starts on Main run at once
        // inside runBlocking.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val file = File(app.filesDir, "forest.geojson").apply { writeText(forest("1")) }
        val uri = Uri.fromFile(file).toString()
        // The resolver reads the same repository the view model writes to, so a saved URI reaches
        // it without further wiring.
        val resolver = GeoJsonForestLocationResolver(app, repository, BundledForestDatabaseResolver(app))
        // An in-memory database keeps this test away from the app's database file.
        val database = Room.inMemoryDatabaseBuilder(app, TalnetixDatabase::class.java).build()
        val viewModel = SettingsViewModel(
            repository, RoomPhotoRepository(database, database.photoDao(), PhotoFileStore(app)), PhotoFileStore(app), resolver,
        )
        // Started undispatched, the collector is attached to viewModel.settings before the first
        // save, and it stays until it is cancelled at the end.
        val shown = launch(start = CoroutineStart.UNDISPATCHED) { viewModel.settings.collect {} }
        suspend fun save(geoJsonUri: String?) {
            // The message wait is subscribed before save is called, so a message emitted during
            // save is not missed.
            val message = async(start = CoroutineStart.UNDISPATCHED) { viewModel.messages.first() }
            viewModel.save(viewModel.settings.value.copy(geoJsonUri = geoJsonUri))
            assertEquals("Настройки сохранены", message.await())
            // Waits until the settings flow shows the saved URI, so the next save copies from the
            // stored state and not from a stale one.
            viewModel.settings.first { it.geoJsonUri == geoJsonUri }
        }

        save(uri)
        // The point lon 37.5, lat 56.5 lies inside the single polygon, so the quarter comes from
        // the file, here "1".
        assertEquals("1", resolver.resolve(56.5, 37.5)?.quarter)
        // The same file rewritten is read again once the user has switched away from it and back.
        file.writeText(forest("2"))
        // Saving null between the two saves of the same URI means the stored URI changes twice,
        // not zero times.
        save(null)
        save(uri)
        assertEquals("2", resolver.resolve(56.5, 37.5)?.quarter)
        shown.cancel()
        database.close()
    }

    /**
     * The polygon spans lon 37–38 and lat 56–57, since GeoJSON orders coordinates as [lon, lat];
     * only the quarter differs between calls.
     */
    private fun forest(quarter: String) = """
        {"type":"FeatureCollection","features":[{"type":"Feature",
         "properties":{"forestry":"Сосновское","quarter":"$quarter","allotment":"3"},
         "geometry":{"type":"Polygon","coordinates":[[[37,56],[38,56],[38,57],[37,57],[37,56]]]}}]}
    """.trimIndent()
}
