/*
 * A built day archive file and the number of photos in it.
 */
package ru.talnetix.camera.data.photo

import java.io.File

data class DayArchiveExport(
    val file: File,
    val photoCount: Int,
)
