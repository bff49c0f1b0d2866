/*
 * Immutable snapshot the archive screen renders: day groups, the active filter, the photo count
 * and the day being exported, if any.
 */
package ru.talnetix.camera.ui.archive

import java.time.LocalDate

import ru.talnetix.camera.domain.model.ArchiveFilter
import ru.talnetix.camera.domain.model.PhotoDayGroup

data class ArchiveUiState(
    val groups: List<PhotoDayGroup> = emptyList(),
    val filter: ArchiveFilter = ArchiveFilter(),
    val total: Int = 0,
    val exportingDay: LocalDate? = null,
)
