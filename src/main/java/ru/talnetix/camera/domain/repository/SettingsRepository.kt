/*
 * Settings stream as a flow; update applies a transform to the current value.
 */
package ru.talnetix.camera.domain.repository

import kotlinx.coroutines.flow.Flow
import ru.talnetix.camera.domain.model.AppSettings

interface SettingsRepository {
    val settings: Flow<AppSettings>

    suspend fun update(transform: (AppSettings) -> AppSettings)
}
