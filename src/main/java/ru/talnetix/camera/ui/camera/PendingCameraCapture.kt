/*
 * Pairs a capture's output file with its draft while the capture is pending.
 */
package ru.talnetix.camera.ui.camera

import java.io.File

import ru.talnetix.camera.data.photo.CaptureDraft

data class PendingCameraCapture(
    val file: File,
    val draft: CaptureDraft,
)
