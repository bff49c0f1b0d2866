/*
 * Backs the settings screen by exposing stored settings as a StateFlow, saving edits and clearing
 * thumbnail cache files. Each finished action is reported as a one-off message string on messages.
 * Both actions run in viewModelScope and emit their message only after the repository work
 * completes.
 */
package ru.talnetix.camera.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.talnetix.camera.data.forest.GeoJsonForestLocationResolver
import ru.talnetix.camera.data.photo.PhotoFileStore
import ru.talnetix.camera.domain.model.AppSettings
import ru.talnetix.camera.domain.repository.PhotoRepository
import ru.talnetix.camera.domain.repository.SettingsRepository

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val settingsRepository: SettingsRepository,
    private val photoRepository: PhotoRepository,
    private val fileStore: PhotoFileStore,
    private val geoJsonResolver: GeoJsonForestLocationResolver,
) : ViewModel() {

    /**
     * Starts as default AppSettings until the repository emits. The upstream subscription stays
     * alive for 5 seconds after the last collector leaves, so short gaps such as configuration
     * changes don't restart it.
     */
    val settings: StateFlow<AppSettings> = settingsRepository.settings
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = AppSettings(),
        )

    /**
     * Two extra buffer slots let emit return without waiting on slow collectors. With no replay,
     * any message emitted while nothing is collecting is lost.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 2)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    fun save(value: AppSettings) {
        viewModelScope.launch {
            val geoJsonChanged = settings.value.geoJsonUri != value.geoJsonUri
            settingsRepository.update { value }
            // A different GeoJSON source makes the cached forest data stale
            if (geoJsonChanged) {
                geoJsonResolver.invalidate()
            }
            _messages.emit("Настройки сохранены")
        }
    }

    fun clearThumbnailCache() {
        viewModelScope.launch {
            // Deletes the file behind each URI that clearing the thumbnail references returns.
            photoRepository.clearThumbnailReferences().forEach(fileStore::deleteUriFile)
            _messages.emit("Кэш миниатюр очищен")
        }
    }
}
