/*
 * Turns photo detail events into UI actions: a ready JSON file is shared as application/json, an
 * error is shown in the snackbar, and deletion calls onBack.
 */
package ru.talnetix.camera.ui.detail

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** Handles [PhotoDetailEvent]s on the photo detail screen. */
internal class PhotoDetailEventCollector(
    private val context: Context,
    private val snackbar: SnackbarHostState,
    private val onBack: () -> Unit,
) : FlowCollector<PhotoDetailEvent> {
    override suspend fun emit(value: PhotoDetailEvent) {
        // showSnackbar suspends until the snackbar is dismissed, so later events wait until then.
        when (value) {
            is PhotoDetailEvent.JsonReady ->
                shareFile(context, value.file, "application/json", "Метаданные фотографии")
            is PhotoDetailEvent.Error -> snackbar.showSnackbar(value.message)
            PhotoDetailEvent.Deleted -> onBack()
        }
    }
}
