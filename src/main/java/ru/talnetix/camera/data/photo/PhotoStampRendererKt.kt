@file:JvmName("PhotoStampRendererKt")

package ru.talnetix.camera.data.photo

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.talnetix.camera.domain.model.PanelFormat

fun buildStampText(draft: CaptureDraft): StampText {
    // An invalid or unknown zone id falls back to the device default zone.
    val zoneId = runCatching { ZoneId.of(draft.timezone) }.getOrDefault(ZoneId.systemDefault())
    val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss z")
    val time = Instant.ofEpochMilli(draft.capturedAtUtc)
        .atZone(zoneId)
        .format(formatter)
    val gps = buildString {
        append("GPS ")
        append("%.6f, %.6f".format(Locale.ROOT, draft.latitude, draft.longitude))
        draft.accuracyMeters?.let { append("  ±%.1f м".format(it)) }
    }
    val forestLines = draft.forestLocation?.let { location ->
        listOf(
            listOfNotNull(location.forestry, location.districtForestry).joinToString(" · "),
            "кв. ${location.quarter} · выд. ${location.allotment}"
        )
    } ?: listOf("Участок не определён")
    val user = draft.userName.ifBlank { "Пользователь не указан" }
    return StampText(
        header = "ID · ${draft.shortId}",
        bodyLines = buildList {
            add(time)
            add(gps)
            // Blank forest lines are skipped, so the row count varies.
            addAll(forestLines.filter { it.isNotBlank() })
            // Only the FULL format adds the user and device line.
            if (draft.panelFormat == PanelFormat.FULL) add("$user · ${draft.deviceModel}")
        }
    )
}
