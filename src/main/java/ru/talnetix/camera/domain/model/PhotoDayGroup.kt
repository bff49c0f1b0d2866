/*
 * Pairs one calendar date with the photo records grouped under it.
 */
package ru.talnetix.camera.domain.model

import java.time.LocalDate

data class PhotoDayGroup(
    val date: LocalDate,
    val photos: List<PhotoRecord>
)
