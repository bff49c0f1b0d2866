/*
 * Turns platform GPS updates into a cold flow of LocationReading values. Each collection registers
 * its own listener on the main looper and removes it when collection ends. isLocationEnabled
 * checks only the GPS provider.
 */
package ru.talnetix.camera.data.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import ru.talnetix.camera.domain.model.LocationReading
import ru.talnetix.camera.domain.repository.LocationProvider

/**
 * Fixes from the platform GPS provider, without Play services.
 */
@Singleton
class FusedLocationProvider @Inject constructor(
    @ApplicationContext private val context: Context
) : LocationProvider {
    /**
     * Looked up on every access instead of cached; the non-null assertion throws if the service is
     * missing.
     */
    private val locationManager: LocationManager
        get() = context.getSystemService(LocationManager::class.java)!!

    override fun isLocationEnabled(): Boolean =
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    /**
     * A missing permission makes requestLocationUpdates throw SecurityException, which ends the
     * flow with that error.
     */
    @SuppressLint("MissingPermission")
    override fun locations(): Flow<LocationReading> = callbackFlow {
        // Captured once so the same manager both registers and unregisters this listener.
        val manager = locationManager
        // trySend never suspends on the main thread; a fix the channel cannot take is dropped.
        val listener = LocationListener { location -> trySend(location.toReading()) }
        // One-second minimum interval and zero minimum distance, so fixes keep coming while
        // standing still.
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            UPDATE_INTERVAL_MS,
            0f,
            listener,
            Looper.getMainLooper()
        )
        // Holds the flow open until the collector cancels, then stops updates for this listener
        // only.
        awaitClose { manager.removeUpdates(listener) }
    }

    /**
     * Accuracy is null when the fix has none; the time is the fix's own epoch milliseconds.
     */
    private fun Location.toReading() = LocationReading(
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = if (hasAccuracy()) accuracy else null,
        capturedAtMillis = time
    )

    private companion object {
        const val UPDATE_INTERVAL_MS = 1_000L
    }
}
