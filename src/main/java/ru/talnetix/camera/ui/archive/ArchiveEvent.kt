/*
 * One-off results of a day export, delivered to the archive screen.
 */
package ru.talnetix.camera.ui.archive

import java.io.File

sealed interface ArchiveEvent {
    data class DayArchiveReady(val file: File, val photoCount: Int) : ArchiveEvent

    data class Error(val message: String) : ArchiveEvent
}
