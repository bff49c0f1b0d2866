/*
 * Backs a photo detail screen for a single record whose id comes from saved navigation state. The
 * repository's flow for that id is exposed as a state flow that starts as null, and every non-null
 * record it emits is run through the integrity verifier. Export and delete act on the current
 * record, report their outcomes as one-shot events, and do nothing while the record is still null.
 */
package ru.talnetix.camera.ui.detail

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.talnetix.camera.data.photo.PhotoIntegrityVerifier
import ru.talnetix.camera.data.photo.PhotoJsonExporter
import ru.talnetix.camera.domain.model.IntegrityStatus
import ru.talnetix.camera.domain.model.PhotoRecord
import ru.talnetix.camera.domain.repository.PhotoRepository

@HiltViewModel
class PhotoDetailViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val repository: PhotoRepository,
    private val integrityVerifier: PhotoIntegrityVerifier,
    private val jsonExporter: PhotoJsonExporter
) : ViewModel() {

    /**
     * checkNotNull throws IllegalStateException when the "photoId" argument is absent, so the
     * ViewModel cannot be created without an id.
     */
    private val photoId: String = checkNotNull(savedStateHandle["photoId"])

    val photo: StateFlow<PhotoRecord?> =
        repository.observePhoto(photoId)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = null
            )

    private val _integrity = MutableStateFlow(IntegrityStatus.NOT_CHECKED)
    val integrity: StateFlow<IntegrityStatus> = _integrity.asStateFlow()
    private val _isDeleting = MutableStateFlow(false)
    val isDeleting: StateFlow<Boolean> = _isDeleting.asStateFlow()

    /**
     * With no collector, an emitted event is dropped. With collectors, up to two events can be
     * buffered, so emit does not suspend behind a slow screen.
     */
    private val _events = MutableSharedFlow<PhotoDetailEvent>(extraBufferCapacity = 2)
    val events: SharedFlow<PhotoDetailEvent> = _events.asSharedFlow()

    init {
        viewModelScope.launch {
            // Each new record emission re-runs the check and overwrites any result that
            // verifyIntegrity wrote earlier.
            photo.filterNotNull().collect { record ->
                _integrity.value = integrityVerifier.verify(record)
            }
        }
    }

    fun verifyIntegrity() {
        // Returns silently before the first record arrives, so the status stays NOT_CHECKED.
        val record = photo.value ?: return
        viewModelScope.launch {
            _integrity.value = integrityVerifier.verify(record)
        }
    }

    fun exportJson() {
        val record = photo.value ?: return
        viewModelScope.launch {
            // Any exception from the export becomes an Error event instead of reaching the caller.
            runCatching { jsonExporter.export(record) }
                .onSuccess { file -> _events.emit(PhotoDetailEvent.JsonReady(file)) }
                .onFailure {
                    _events.emit(
                        PhotoDetailEvent.Error(it.message ?: "Не удалось создать JSON")
                    )
                }
        }
    }

    fun deletePhoto() {
        val record = photo.value ?: return
        // Ignores repeated taps once a delete has set the flag.
        if (_isDeleting.value) return
        viewModelScope.launch {
            _isDeleting.value = true
            runCatching { repository.deletePhoto(record.id) }
                // The deleting flag is only cleared on failure.
                .onSuccess { _events.emit(PhotoDetailEvent.Deleted) }
                .onFailure {
                    _events.emit(
                        PhotoDetailEvent.Error(it.message ?: "Не удалось удалить фотографию")
                    )
                    // Clearing the flag lets the user try the delete again.
                    _isDeleting.value = false
                }
        }
    }
}
