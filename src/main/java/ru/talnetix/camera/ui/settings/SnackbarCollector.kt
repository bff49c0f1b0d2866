/*
 * Shows each emitted string as a snackbar; showSnackbar suspends until dismissal, so messages
 * appear one at a time.
 */
package ru.talnetix.camera.ui.settings

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

class SnackbarCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
