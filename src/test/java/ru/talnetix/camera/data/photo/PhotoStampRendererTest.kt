/*
 * Checks buildStampText for one fixed draft, comparing the header with the short ID and the body
 * lines of the FULL and COMPACT panel formats.
 */
package ru.talnetix.camera.data.photo

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import ru.talnetix.camera.domain.model.ForestLocation
import ru.talnetix.camera.domain.model.LocationSource
import ru.talnetix.camera.domain.model.PanelFormat

@RunWith(AndroidJUnit4::class)
class PhotoStampRendererTest {
    /**
     * The blank userName and empty organization are expected to produce "Пользователь не указан",
     * and an accuracy of 4.25 is expected to be shown as ±4.3 m.
     */
    private val draft = CaptureDraft(
        id = "id", shortId = "3F2A9C01", tempPath = "/tmp/x.jpg",
        capturedAtUtc = 1_705_300_200_000L, // 2024-01-15T06:30:00Z
        timezone = "Europe/Moscow", latitude = 56.0135, longitude = 37.508, accuracyMeters = 4.25f,
        forestLocation = ForestLocation("Тестовое лесничество", "Северное", "12", "7"),
        locationSource = LocationSource.GEOJSON, userName = " ", organization = "", deviceModel = "Pixel 8",
        logoUri = null, panelFormat = PanelFormat.FULL, saveOriginal = true, addToSystemGallery = false,
    )

    @Test
    fun fullPanelHasForestAndUserLines() {
        assertEquals(
            StampText(
                "ID · 3F2A9C01",
                listOf(
                    "15.01.2024 09:30:00 MSK",
                    "GPS 56.013500, 37.508000  ±4.3 м",
                    "Тестовое лесничество · Северное",
                    "кв. 12 · выд. 7",
                    "Пользователь не указан · Pixel 8",
                ),
            ),
            buildStampText(draft),
        )
    }

    @Test
    fun compactPanelWithoutForestLocationOrAccuracy() {
        // The expected compact body has no accuracy suffix and no user line. A single "Участок не
        // определён" replaces both forest lines.
        val compact = draft.copy(
            panelFormat = PanelFormat.COMPACT, forestLocation = null, accuracyMeters = null, timezone = "UTC",
        )
        assertEquals(
            listOf("15.01.2024 06:30:00 UTC", "GPS 56.013500, 37.508000", "Участок не определён"),
            buildStampText(compact).bodyLines,
        )
    }
}
