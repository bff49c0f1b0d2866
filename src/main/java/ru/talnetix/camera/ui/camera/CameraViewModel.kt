/*
 * Drives a camera screen by merging settings, GPS readings and resolved forest locations into one
 * CameraUiState flow, with one-off user messages sent through a separate shared flow.
 * startLocation collects readings, marking each fresh or stale and resolving its forest location,
 * while a separate timer flags a timeout if no new reading arrives. A capture takes two steps:
 * prepareCapture checks freshness and accuracy, builds a draft around a temporary file and sets
 * isCapturing, then onCameraFileSaved or onCameraCaptureFailed clears that flag. Until one of them
 * runs, prepareCapture refuses every further capture. A manual forest location, when set, takes
 * precedence over the automatic one in the draft.
 */
package ru.talnetix.camera.ui.camera

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.ZoneId
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.talnetix.camera.data.forest.ManualForestLocationResolver
import ru.talnetix.camera.data.photo.CaptureDraft
import ru.talnetix.camera.data.photo.PhotoFileStore
import ru.talnetix.camera.domain.model.ForestLocation
import ru.talnetix.camera.domain.model.LocationReading
import ru.talnetix.camera.domain.model.LocationSource
import ru.talnetix.camera.domain.repository.LocationProvider
import ru.talnetix.camera.domain.repository.SettingsRepository
import ru.talnetix.camera.domain.resolver.ForestLocationResolver
import ru.talnetix.camera.domain.usecase.PhotoIdGenerator
import ru.talnetix.camera.worker.PhotoWorkScheduler

@HiltViewModel
class CameraViewModel @Inject constructor(
    private val locationProvider: LocationProvider,
    private val forestLocationResolver: ForestLocationResolver,
    private val manualResolver: ManualForestLocationResolver,
    private val settingsRepository: SettingsRepository,
    private val idGenerator: PhotoIdGenerator,
    private val fileStore: PhotoFileStore,
    private val workScheduler: PhotoWorkScheduler
) : ViewModel() {
    private val _state = MutableStateFlow(CameraUiState())
    val state: StateFlow<CameraUiState> = _state.asStateFlow()

    /**
     * With no replay, a message emitted while nothing collects is dropped; with a collector, up to
     * four messages can wait in the buffer before tryEmit returns false and the message is lost.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /**
     * locationJob runs the reading collection and timeoutJob the one-shot 20 s timer; stopLocation
     * cancels both and resets them to null.
     */
    private var locationJob: Job? = null
    private var timeoutJob: Job? = null

    init {
        viewModelScope.launch {
            settingsRepository.settings.collectLatest { settings ->
                _state.update { it.copy(settings = settings) }
            }
        }
    }

    fun startLocation() {
        // A second call while collection runs does nothing, so restarting needs stopLocation
        // first, as refreshGpsState does.
        if (locationJob?.isActive == true) return
        val enabled = locationProvider.isLocationEnabled()
        _state.update { it.copy(gpsEnabled = enabled, locationError = null) }
        // With GPS off, only gpsEnabled and the cleared error are published and no job starts.
        if (!enabled) return
        timeoutJob?.cancel()
        // The reading present at start lets the timer tell whether a new one came in during its
        // window.
        val previous = _state.value.location
        timeoutJob = viewModelScope.launch {
            delay(LOCATION_TIMEOUT_MS)
            // The timeout flags only when no new reading has arrived in 20 s; a reading kept from an
            // earlier collection has its freshness rechecked. The next reading clears the flag.
            val last = _state.value.location
            // The check uses identity (===), so a newly delivered reading counts as new even if
            // its values equal the old one.
            if (last == null || last === previous) {
                _state.update { it.copy(locationTimedOut = true, locationIsFresh = last != null && isFresh(last)) }
            }
        }
        locationJob = viewModelScope.launch {
            // An error from the provider ends this collection and fills locationError; the job
            // then completes, so a later startLocation can start again.
            locationProvider.locations()
                .catch { error -> _state.update { it.copy(locationError = error.message ?: "Не удалось получить координаты") } }
                .collectLatest { reading ->
                    val fresh = isFresh(reading)
                    // The flag stays set while the forest location for this reading is being resolved
                    _state.update {
                        it.copy(
                            location = reading,
                            locationIsFresh = fresh,
                            locationTimedOut = false,
                            locationError = null,
                            resolvingForestLocation = true
                        )
                    }
                    // collectLatest cancels this resolve when a newer reading arrives, so
                    // resolvingForestLocation stays true until some reading finishes resolving, and
                    // automaticForestLocation always belongs to the latest completed reading.
                    val auto = forestLocationResolver.resolve(reading.latitude, reading.longitude)
                    _state.update { current ->
                        current.copy(resolvingForestLocation = false, automaticForestLocation = auto)
                    }
                }
        }
    }

    /**
     * Publishes the current GPS switch state; when it is on, both jobs are cancelled and
     * restarted, giving a new collection and a fresh timeout window. When it is off, running jobs
     * are left untouched.
     */
    fun refreshGpsState() {
        val enabled = locationProvider.isLocationEnabled()
        _state.update { it.copy(gpsEnabled = enabled) }
        if (enabled) {
            stopLocation()
            startLocation()
        }
    }

    fun setManualForestLocation(location: ForestLocation) {
        // The resolver is updated before the state, and the draft in prepareCapture reads the
        // manual value only from the state.
        viewModelScope.launch {
            manualResolver.set(location)
            _state.update { it.copy(manualForestLocation = location) }
        }
    }

    fun clearManualForestLocation() {
        viewModelScope.launch {
            manualResolver.set(null)
            _state.update { it.copy(manualForestLocation = null) }
        }
    }

    fun prepareCapture(forceLowAccuracy: Boolean): PendingCameraCapture? {
        val current = _state.value
        // Blocks a second capture while one is pending; returning null here emits no message.
        if (current.isCapturing) return null
        val location = current.location
        // Freshness is rechecked here: a reading that was fresh on arrival no longer passes once it
        // is older than two minutes.
        if (location == null || !isFresh(location)) {
            _messages.tryEmit("Дождитесь актуальных координат GPS")
            return null
        }
        // This setting acts as the largest accepted error radius: with 20 m set, a reading at 35 m
        // is refused unless forceLowAccuracy is true, while a reading with null accuracy always
        // passes.
        val maxAccuracy = current.settings.minimumGpsAccuracyMeters
        if (!forceLowAccuracy && location.accuracyMeters != null && location.accuracyMeters > maxAccuracy) {
            _messages.tryEmit("Точность GPS ниже допустимой")
            return null
        }
        // Any throw from ID generation, file creation or draft building becomes a message and
        // null, and isCapturing is left false.
        return try {
            val id = idGenerator.generate()
            val photoId = id.toString()
            val shortId = idGenerator.shortId(id)
            val capturedAt = System.currentTimeMillis()
            val file = fileStore.createTemporaryCapture(photoId)
            val manual = current.manualForestLocation
            val draft = CaptureDraft(
                id = photoId,
                shortId = shortId,
                tempPath = file.absolutePath,
                capturedAtUtc = capturedAt,
                timezone = ZoneId.systemDefault().id,
                latitude = location.latitude,
                longitude = location.longitude,
                accuracyMeters = location.accuracyMeters,
                forestLocation = manual ?: current.automaticForestLocation,
                locationSource = when {
                    // Example: a manual location gives MANUAL; with no manual location but a
                    // resolved automatic one, the source is GEOJSON; with neither, it is UNKNOWN
                    // and forestLocation is null.
                    manual != null -> LocationSource.MANUAL
                    current.automaticForestLocation != null -> LocationSource.GEOJSON
                    else -> LocationSource.UNKNOWN
                },
                userName = current.settings.userName,
                organization = current.settings.organization,
                deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                logoUri = current.settings.logoUri,
                panelFormat = current.settings.panelFormat,
                saveOriginal = current.settings.saveOriginals,
                addToSystemGallery = current.settings.addToSystemGallery
            )
            // The flag is set only after the draft is built, so a failure above never locks
            // capture.
            _state.update { it.copy(isCapturing = true) }
            PendingCameraCapture(file, draft)
        } catch (t: Throwable) {
            _messages.tryEmit(t.message ?: "Не удалось подготовить снимок")
            null
        }
    }

    fun onCameraFileSaved(capture: PendingCameraCapture) {
        // The draft goes to the scheduler before the flag clears; the temporary file stays on disk
        // for the work to use.
        workScheduler.enqueue(capture.draft)
        _state.update { it.copy(isCapturing = false) }
        _messages.tryEmit("Снимок сохранён и принят в обработку")
    }

    fun onCameraCaptureFailed(capture: PendingCameraCapture?, message: String) {
        // A null capture skips file deletion but still clears the flag and shows the message.
        capture?.file?.delete()
        _state.update { it.copy(isCapturing = false) }
        _messages.tryEmit(message)
    }

    /**
     * Example: a reading taken at time t is fresh at t + 120000 ms and stale at t + 120001 ms.
     */
    private fun isFresh(reading: LocationReading) =
        System.currentTimeMillis() - reading.capturedAtMillis <= LOCATION_FRESHNESS_MS

    /**
     * Nulling the jobs makes the isActive guard in startLocation see no running collection.
     */
    private fun stopLocation() {
        locationJob?.cancel()
        timeoutJob?.cancel()
        locationJob = null
        timeoutJob = null
    }

    override fun onCleared() {
        stopLocation()
        super.onCleared()
    }

    private companion object {
        /**
         * The timeout is 20 seconds, and freshness is two minutes (120000 ms).
         */
        const val LOCATION_TIMEOUT_MS = 20_000L
        const val LOCATION_FRESHNESS_MS = 2 * 60_000L
    }
}
