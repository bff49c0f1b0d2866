package ru.talnetix.camera.ui.detail

import java.io.File

sealed interface PhotoDetailEvent {
    data class JsonReady(val file: File) : PhotoDetailEvent

    data class Error(val message: String) : PhotoDetailEvent

    data object Deleted : PhotoDetailEvent
}
