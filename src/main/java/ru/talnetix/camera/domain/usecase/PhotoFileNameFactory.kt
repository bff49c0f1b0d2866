package ru.talnetix.camera.domain.usecase

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.inject.Inject

class PhotoFileNameFactory @Inject constructor() {
    /**
     * The capture time in its own zone plus the short id, e.g. "IMG_20240115_093000_3F2A9C01.jpg".
     */
    fun create(capturedAtUtc: Long, timezone: String, shortId: String): String {
        // An unknown timezone id falls back to the device zone, as in PhotoFileStore.
        val zone = runCatching { ZoneId.of(timezone) }.getOrDefault(ZoneId.systemDefault())
        val time = Instant.ofEpochMilli(capturedAtUtc).atZone(zone).format(formatter)
        return "IMG_${time}_$shortId.jpg"
    }

    private companion object {
        val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
    }
}
