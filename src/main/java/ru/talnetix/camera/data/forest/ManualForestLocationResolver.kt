package ru.talnetix.camera.data.forest

import javax.inject.Inject
import ru.talnetix.camera.domain.model.ForestLocation
import ru.talnetix.camera.domain.resolver.ForestLocationResolver

/**
 * Answers with the location the user typed in, wherever the point is; null once cleared.
 */
class ManualForestLocationResolver @Inject constructor() : ForestLocationResolver {
    @Volatile
    private var location: ForestLocation? = null

    fun set(location: ForestLocation?) {
        this.location = location
    }

    override suspend fun resolve(latitude: Double, longitude: Double): ForestLocation? = location
}
