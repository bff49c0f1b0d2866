/*
 * Tests grouping photos by the calendar day in each photo's own time zone, building file names
 * from capture time, and hashing files with SHA-256.
 */
package ru.talnetix.camera.domain.usecase

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import ru.talnetix.camera.domain.model.LocationSource
import ru.talnetix.camera.domain.model.PhotoDayGroup
import ru.talnetix.camera.domain.model.PhotoRecord

@RunWith(AndroidJUnit4::class)
class DomainUseCasesTest {
    private val instant = 1_705_357_800_000L // 2024-01-15T22:30:00Z

    /**
     * Only the id, time zone and capture time matter to these tests; every other PhotoRecord field
     * is a placeholder.
     */
    private fun photo(id: String, timezone: String, capturedAtUtc: Long = instant) = PhotoRecord(
        id, id, capturedAtUtc, timezone, 0.0, 0.0, null, null, null, null, null, LocationSource.UNKNOWN,
        null, null, "", null, "file://$id", null, null, "", 0L, 0L,
    )

    @Test
    fun photosAreGroupedByTheDateInTheirOwnZoneKeepingOrder() {
        val moscow = photo("a", "Europe/Moscow")
        val newYork = photo("b", "America/New_York")
        val moscowLater = photo("c", "Europe/Moscow", instant + 3_600_000L)
        // 22:30Z is 01:30 on 16 January in Moscow (UTC+3) but 17:30 on 15 January in New York
        // (UTC−5), so photos taken at the same instant land in different groups.
        assertEquals(
            listOf(
                PhotoDayGroup(LocalDate.of(2024, 1, 16), listOf(moscow, moscowLater)),
                PhotoDayGroup(LocalDate.of(2024, 1, 15), listOf(newYork)),
            ),
            GroupPhotosByDayUseCase()(listOf(moscow, newYork, moscowLater)),
        )
    }

    @Test
    fun fileNameUsesCaptureTimeInItsZoneAndHashIsZeroPaddedHex() {
        // Vladivostok is UTC+10, so 22:30Z becomes 08:30 on 16 January, giving 20240116_083000.
        assertEquals("IMG_20240116_083000_3F2A9C01.jpg", PhotoFileNameFactory().create(instant, "Asia/Vladivostok", "3F2A9C01"))
        val file = File.createTempFile("abc", ".txt").apply { writeText("abc"); deleteOnExit() }
        // The expected value is the standard SHA-256 digest of "abc", written as 64 lowercase hex
        // digits.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Sha256().of(file))
    }
}
