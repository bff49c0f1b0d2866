/*
 * Round-trips CaptureDraft through WorkManager Data using toWorkData and toCaptureDraft. It checks
 * which damaged inputs yield null and which fields fall back to defaults. Two helpers rebuild a
 * Data object with keys replaced or removed, since Data itself is immutable.
 */
package ru.talnetix.camera.worker

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Data
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import ru.talnetix.camera.data.photo.CaptureDraft
import ru.talnetix.camera.domain.model.ForestLocation
import ru.talnetix.camera.domain.model.LocationSource
import ru.talnetix.camera.domain.model.PanelFormat

@RunWith(AndroidJUnit4::class)
class CaptureDraftDataTest {
    /**
     * A zero accuracy, a negative longitude and non-default enum and flag values check that these
     * survive the round trip unchanged.
     */
    private val draft = CaptureDraft(
        id = "0b7c5f7e-1d2a-4c55-9a57-3f2a9c01aa10",
        shortId = "0B7C5F7E",
        tempPath = "/cache/capture.jpg",
        capturedAtUtc = 1_705_300_200_123L,
        timezone = "Europe/Moscow",
        latitude = 56.0135,
        longitude = -37.508,
        accuracyMeters = 0f,
        forestLocation = ForestLocation("Тестовое лесничество", null, "12", "7"),
        locationSource = LocationSource.MANUAL,
        userName = "Иванов",
        organization = "Лесхоз",
        deviceModel = "Pixel 8",
        logoUri = "content://logo/1",
        panelFormat = PanelFormat.COMPACT,
        saveOriginal = false,
        addToSystemGallery = true,
    )

    /**
     * Map addition lets the given pairs overwrite existing keys, so each call changes exactly the
     * listed values.
     */
    private fun Data.with(vararg changes: Pair<String, Any?>): Data =
        Data.Builder().putAll(keyValueMap + changes).build()

    private fun Data.without(key: String): Data =
        Data.Builder().putAll(keyValueMap - key).build()

    @Test
    fun draftsRoundTripKeepingZeroAccuracyApartFromNoAccuracy() {
        assertEquals(draft, draft.toWorkData().toCaptureDraft())
        // A null accuracy must come back as null rather than as 0f, and a null forest location and
        // logo must also stay null.
        val bare = draft.copy(
            accuracyMeters = null,
            forestLocation = null,
            locationSource = LocationSource.GEOJSON,
            logoUri = null,
            panelFormat = PanelFormat.FULL,
            saveOriginal = true,
            addToSystemGallery = false,
        )
        assertEquals(bare, bare.toWorkData().toCaptureDraft())
    }

    @Test
    fun draftsWithoutRequiredFieldsOrValidTimeAndCoordinatesAreRejected() {
        val data = draft.toWorkData()
        assertNotNull(data.toCaptureDraft())
        // Removing any required key, giving a capture time of zero or below, or giving a
        // non-finite coordinate must each give null. The label names the failing case in the
        // assertion message.
        val broken = listOf(Keys.ID, Keys.SHORT_ID, Keys.TEMP_PATH, Keys.TIMEZONE, Keys.CAPTURED_AT, Keys.LATITUDE, Keys.LONGITUDE)
            .map { key -> "without $key" to data.without(key) } +
            listOf(
                Keys.CAPTURED_AT to 0L,
                Keys.CAPTURED_AT to -1L,
                Keys.LATITUDE to Double.NaN,
                Keys.LONGITUDE to Double.POSITIVE_INFINITY,
            ).map { change -> "with $change" to data.with(change) }
        for ((name, input) in broken) assertNull(name, input.toCaptureDraft())
    }

    @Test
    fun partialForestLocationAndUnknownNamesFallBack() {
        val data = draft.toWorkData()
        for (key in listOf(Keys.FORESTRY, Keys.QUARTER, Keys.ALLOTMENT)) {
            // A blank forestry, quarter or allotment drops the whole forestLocation, not just that
            // one field.
            assertNull(key, data.with(key to " ").toCaptureDraft()!!.forestLocation)
        }
        // An unknown source name falls back to UNKNOWN. Lowercase "compact" does not match
        // COMPACT, so the panel format falls back to FULL.
        val restored = data.with(Keys.LOCATION_SOURCE to "SATELLITE", Keys.PANEL_FORMAT to "compact").toCaptureDraft()!!
        assertEquals(LocationSource.UNKNOWN, restored.locationSource)
        assertEquals(PanelFormat.FULL, restored.panelFormat)
    }
}
