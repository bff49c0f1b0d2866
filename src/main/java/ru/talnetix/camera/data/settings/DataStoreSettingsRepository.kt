/*
 * Stores AppSettings in a Preferences DataStore and exposes them as a flow. Reads go through
 * toSettings, which fills in defaults for absent keys. update reads the current values inside one
 * edit, applies the caller's transform and writes the result back through writeSettings. Both
 * paths share the single DataStore bound to the Context and the key names in Keys.
 */
package ru.talnetix.camera.data.settings

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.talnetix.camera.domain.model.AppSettings
import ru.talnetix.camera.domain.model.PanelFormat
import ru.talnetix.camera.domain.repository.SettingsRepository

/**
 * Kept as one top-level delegate because DataStore allows only one active instance per file in a
 * process.
 */
private val Context.settingsDataStore by preferencesDataStore(name = "talnetix_camera_settings")

@Singleton
class DataStoreSettingsRepository @Inject constructor(
    @ApplicationContext private val context: Context
) : SettingsRepository {

    override val settings: Flow<AppSettings> = context.settingsDataStore.data.map { preferences ->
        toSettings(preferences)
    }

    // The transform runs inside edit, so this read-modify-write is serialized against other edits,
    // and an exception from the transform leaves storage unchanged.
    override suspend fun update(transform: (AppSettings) -> AppSettings) {
        context.settingsDataStore.edit { preferences ->
            writeSettings(preferences, transform(toSettings(preferences)))
        }
    }

    // Reads apply no clamping. An unknown panel_format string, such as a name no longer in
    // PanelFormat, falls back to FULL rather than failing.
    private fun toSettings(preferences: Preferences): AppSettings =
        AppSettings(
            userName = preferences[Keys.USER_NAME].orEmpty(),
            organization = preferences[Keys.ORGANIZATION] ?: "Орион",
            logoUri = preferences[Keys.LOGO_URI],
            minimumGpsAccuracyMeters = preferences[Keys.MIN_GPS_ACCURACY] ?: 30f,
            saveOriginals = preferences[Keys.SAVE_ORIGINALS] ?: true,
            addToSystemGallery = preferences[Keys.ADD_TO_GALLERY] ?: false,
            panelFormat = preferences[Keys.PANEL_FORMAT]
                ?.let { stored -> PanelFormat.entries.firstOrNull { it.name == stored } }
                ?: PanelFormat.FULL,
            geoJsonUri = preferences[Keys.GEOJSON_URI]
        )

    private fun writeSettings(preferences: MutablePreferences, settings: AppSettings) {
        preferences[Keys.USER_NAME] = settings.userName
        preferences[Keys.ORGANIZATION] = settings.organization
        preferences.putOrRemove(Keys.LOGO_URI, settings.logoUri)
        // Clamped only on write: 0.5 is stored as 1 and 800 as 500.
        preferences[Keys.MIN_GPS_ACCURACY] = settings.minimumGpsAccuracyMeters.coerceIn(1f, 500f)
        preferences[Keys.SAVE_ORIGINALS] = settings.saveOriginals
        preferences[Keys.ADD_TO_GALLERY] = settings.addToSystemGallery
        preferences[Keys.PANEL_FORMAT] = settings.panelFormat.name
        preferences.putOrRemove(Keys.GEOJSON_URI, settings.geoJsonUri)
    }

    private fun MutablePreferences.putOrRemove(key: Preferences.Key<String>, value: String?) {
        // Blank strings are removed rather than stored, so a later read yields null for these URIs
        // instead of whitespace.
        if (value.isNullOrBlank()) remove(key) else set(key, value)
    }

    private object Keys {
        val USER_NAME = stringPreferencesKey("user_name")
        val ORGANIZATION = stringPreferencesKey("organization")
        val LOGO_URI = stringPreferencesKey("logo_uri")
        val MIN_GPS_ACCURACY = floatPreferencesKey("minimum_gps_accuracy")
        val SAVE_ORIGINALS = booleanPreferencesKey("save_originals")
        val ADD_TO_GALLERY = booleanPreferencesKey("add_to_system_gallery")
        val PANEL_FORMAT = stringPreferencesKey("panel_format")
        val GEOJSON_URI = stringPreferencesKey("geojson_uri")
    }
}
