/*
 * Starts MainActivity with camera and location permissions granted, and checks the camera screen's
 * GPS status, when the shutter is enabled, the quarter found in the bundled map, and the manual
 * location override. GPS fixes reach the app through Robolectric's ShadowLocationManager. The
 * top-level helpers are internal so CameraViewModelTest can use them too. The rule order grants
 * permissions before the activity launches, and settle waits for the screen's start-up effects
 * before each test.
 */
package ru.talnetix.camera

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLocationManager

/** Robolectric's location shadow, which plays the GPS. */
internal fun gps(): ShadowLocationManager =
    shadowOf(ApplicationProvider.getApplicationContext<Application>().getSystemService(LocationManager::class.java))

/**
 * Grants all three permissions at once, so they are in place before the activity checks them; the
 * rule order below makes sure this happens first.
 */
internal fun grantCameraAndLocation() {
    shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )
}

/** Reports a GPS fix taken ageMillis ago; the clock moves on a second first, past the update interval. */
internal fun reportFix(latitude: Double, longitude: Double, accuracy: Float, ageMillis: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    gps().simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.accuracy = accuracy
            // Wall-clock time is moved back by ageMillis, while elapsedRealtimeNanos stays at the
            // current time.
            time = System.currentTimeMillis() - ageMillis
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        },
    )
    // Runs the listener callback and the state updates it posts before the caller checks the UI.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Jobs 1-4 on the camera screen, through the whole app: Hilt, Room, DataStore, the bundled map. */
@RunWith(AndroidJUnit4::class)
class CameraScreenTest {
    /**
     * Order 0 is the outer rule, so before() grants permissions before the order 1 rule launches
     * the activity.
     */
    @get:Rule(order = 0)
    val grants = object : ExternalResource() {
        override fun before() = grantCameraAndLocation()
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    /** The screen's effects (permissions read, location started) have run. */
    @Before
    fun settle() = app.waitForIdle()

    /**
     * Polls for up to 10 seconds, since the fix and the map lookup update the UI asynchronously.
     */
    private fun showsText(text: String) {
        app.waitUntil(10_000) { app.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Going back to STARTED pauses the activity, and going to RESUMED again makes the screen read
     * the provider state once more.
     */
    private fun resume() {
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.waitForIdle()
    }

    @Test
    fun startsOnTheCameraScreen() {
        // Hilt injected the application, and WorkManager's configuration takes its HiltWorkerFactory.
        val application = app.activity.application as TalnetixCameraApplication
        // assertSame requires the very same factory instance that was injected, not just an equal
        // one.
        assertSame(application.workerFactory, application.workManagerConfiguration.workerFactory)
        app.onNodeWithText("Камера").assertExists()
        app.onNodeWithContentDescription("Архив").assertExists()
        app.onNodeWithContentDescription("Настройки").assertExists()
        app.onNodeWithText("Ожидание GPS…").assertExists()
        app.onNodeWithText("Участок не определён").assertExists()
        // With no fix yet, the shutter is disabled.
        app.onNodeWithContentDescription("Сделать снимок").assertIsNotEnabled()
    }

    @Test
    fun gpsStatusShowsTheFixItsAccuracyAndGpsSwitchedOff() {
        // 45 m is worse than the 30 m limit: the warning is shown, but the shutter stays enabled.
        reportFix(55.7558, 37.6173, 45f)
        showsText("55.755800, 37.617300")
        app.onNodeWithText("±45 м").assertExists()
        app.onNodeWithText("Точность ниже допустимой (30 м)").assertExists()
        app.onNodeWithContentDescription("Сделать снимок").assertIsEnabled()

        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        resume()
        app.onNodeWithText("GPS выключен").assertExists()
        app.onNodeWithContentDescription("Сделать снимок").assertIsNotEnabled()

        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        resume()
        // An 8 m fix is within the limit, so the warning and the GPS-off status both go away.
        reportFix(55.0, 37.0, 8f)
        showsText("55.000000, 37.000000")
        app.onNodeWithText("±8 м").assertExists()
        app.onNodeWithText("GPS выключен").assertDoesNotExist()
        app.onNodeWithText("Точность ниже допустимой (30 м)").assertDoesNotExist()
    }

    @Test
    fun forestQuarterIsFoundFromTheBundledMapForEachFix() {
        reportFix(56.0135, 37.508, 5f)
        showsText("Тестовое лесничество, Северное участковое лесничество, кв. 1, выд. не определён")
        // A fix at a point where no quarter is found puts the undetermined text back.
        reportFix(56.03, 37.6, 5f)
        showsText("Участок не определён")
    }

    @Test
    fun manualLocationOverridesTheAutomaticOneUntilCleared() {
        reportFix(56.0045, 37.524, 5f)
        val automatic = "Тестовое лесничество, Северное участковое лесничество, кв. 4, выд. не определён"
        showsText(automatic)

        app.onNodeWithText("Указать участок вручную").performClick()
        app.onNodeWithText("Участок вручную").assertExists()
        app.onNodeWithText("Лесничество").performTextInput("Лесничество")
        app.onNodeWithText("Участковое лесничество").performTextInput("Участковое")
        app.onNodeWithText("Квартал").performTextInput("12")
        app.onNodeWithText("Выдел").performTextInput("3")
        app.onNodeWithText("Применить").performClick()
        // The manual values replace the automatic ones, and the summary marks them as entered by
        // hand.
        showsText("Лесничество, Участковое, кв. 12, выд. 3 (вручную)")
        app.onNodeWithText(automatic).assertDoesNotExist()

        // Resetting brings back the automatic location from the last fix without waiting for a new
        // one.
        app.onNodeWithText("Сбросить ручной участок").performClick()
        showsText(automatic)
        app.onNodeWithText("Сбросить ручной участок").assertDoesNotExist()
    }
}
