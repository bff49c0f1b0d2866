package ru.talnetix.camera.domain.repository

import kotlinx.coroutines.flow.Flow
import ru.talnetix.camera.domain.model.LocationReading

interface LocationProvider {
    fun isLocationEnabled(): Boolean

    /**
     * Emits each new fix while collected; listening stops when the collector goes.
     */
    fun locations(): Flow<LocationReading>
}
