package ru.talnetix.camera.domain.resolver

import ru.talnetix.camera.domain.model.ForestLocation

interface ForestLocationResolver {
    /**
     * Null when the point lies in no known quarter.
     */
    suspend fun resolve(latitude: Double, longitude: Double): ForestLocation?
}
