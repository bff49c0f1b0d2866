/*
 * Drives the archive screen. It turns the repository's photo stream for the current filter into
 * grouped UI state, and it exports one day's photos for sharing. The filter and the export
 * progress live in two MutableStateFlows that are combined with the repository stream, so a change
 * to either rebuilds the state. Export results travel through a buffered channel as one-off
 * events, separate from the state.
 */
package ru.talnetix.camera.ui.archive

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import java.time.LocalDate
import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import ru.talnetix.camera.data.photo.DayArchiveExporter
import ru.talnetix.camera.domain.model.ArchiveFilter
import ru.talnetix.camera.domain.model.PhotoDayGroup
import ru.talnetix.camera.domain.repository.PhotoRepository
import ru.talnetix.camera.domain.usecase.GroupPhotosByDayUseCase

@HiltViewModel
class ArchiveViewModel @Inject constructor(
    repository: PhotoRepository,
    groupPhotosByDay: GroupPhotosByDayUseCase,
    private val dayArchiveExporter: DayArchiveExporter,
) : ViewModel() {
    /**
     * Passed to the repository and also combined into the state, so an update both re-queries
     * photos and changes the filter the screen shows.
     */
    private val filter = MutableStateFlow(ArchiveFilter())
    private val exportingDay = MutableStateFlow<LocalDate?>(null)
    /**
     * Buffered, so events sent while nothing collects are kept; receiveAsFlow hands each event to
     * a single collector.
     */
    private val eventChannel = Channel<ArchiveEvent>(Channel.BUFFERED)
    val events: Flow<ArchiveEvent> = eventChannel.receiveAsFlow()

    /**
     * Upstream runs only while collected and stops 5 seconds after the last collector leaves.
     * Total counts all matching photos, so 12 photos over 3 days gives total 12.
     */
    val state: StateFlow<ArchiveUiState> =
        combine(repository.observePhotos(filter), filter, exportingDay) { photos, activeFilter, activeExport ->
            ArchiveUiState(groupPhotosByDay(photos), activeFilter, photos.size, activeExport)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ArchiveUiState())

    fun setQuery(value: String) = filter.update { it.copy(query = value) }

    fun applyFilter(value: ArchiveFilter) {
        // Replaces every field except the query, which is carried over from the current filter.
        filter.value = value.copy(query = filter.value.query)
    }

    fun clearExtendedFilters() {
        filter.update { current -> ArchiveFilter(query = current.query) }
    }

    fun shareDay(group: PhotoDayGroup) {
        // Ignores the call while any day is exporting or when the group has no photos.
        if (exportingDay.value != null || group.photos.isEmpty()) return

        viewModelScope.launch {
            exportingDay.value = group.date
            try {
                val export = dayArchiveExporter.export(group)
                eventChannel.send(ArchiveEvent.DayArchiveReady(export.file, export.photoCount))
            } catch (cancellation: CancellationException) {
                // Rethrown so that cancelling viewModelScope is not reported as an export error.
                throw cancellation
            } catch (throwable: Exception) {
                // Falls back to a fixed message when the exception carries none.
                eventChannel.send(ArchiveEvent.Error(throwable.message ?: "Не удалось создать архив фотографий"))
            } finally {
                // Runs on success, failure and cancellation, so the exporting marker is cleared
                // and another day can be shared.
                exportingDay.value = null
            }
        }
    }
}
