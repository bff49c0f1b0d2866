/*
 * Exercises CameraViewModel as Hilt builds it for the running activity, calling its methods
 * directly instead of through the UI. Time is moved in two ways: idling the paused main looper for
 * the GPS timeout, and real Thread.sleep calls where the age of a fix depends on the wall clock.
 * Messages are collected on an Unconfined scope, so each one is in the list as soon as it is
 * emitted; stop cancels the collection. Fixes arrive through reportFix from CameraScreenTest.
 */
package ru.talnetix.camera

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.talnetix.camera.ui.camera.CameraViewModel

/** The rules under the camera screen: CameraViewModel as Hilt builds it in the running app. */
@RunWith(AndroidJUnit4::class)
class CameraViewModelTest {
    private lateinit var viewModel: CameraViewModel
    private val messages = mutableListOf<String>()
    /**
     * Unconfined starts the collector right away in the emitting thread, with no dispatch step,
     * until it first suspends.
     */
    private val collector = CoroutineScope(Dispatchers.Unconfined)

    @Before
    fun launch() {
        grantCameraAndLocation()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Taken from the activity's ViewModelProvider, so this is the same instance the screen
        // uses.
        viewModel = ViewModelProvider(activity)[CameraViewModel::class.java]
        collector.launch { viewModel.messages.collect { messages += it } }
        // Runs the main-looper tasks queued while the activity was set up, without moving the
        // clock.
        idle(Duration.ZERO)
    }

    @After
    fun stop() = collector.cancel()

    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    private val state get() = viewModel.state.value

    private companion object {
        /**
         * Two minutes; a fix 1 s younger than this is still fresh when it arrives.
         */
        const val FRESHNESS_MS = 2 * 60_000L
    }

    @Test
    fun captureNeedsAFreshFixOfEnoughAccuracyUnlessTheUserForcesAccuracy() {
        viewModel.startLocation()
        // With no fix at all the capture is refused, and the wait message is emitted.
        assertNull("no fix", viewModel.prepareCapture(true))

        reportFix(56.0135, 37.508, 5f, ageMillis = 3 * 60_000L)
        assertNotNull(state.location)
        assertFalse(state.locationIsFresh)
        assertNull("stale fix", viewModel.prepareCapture(true))
        // The no-fix refusal and the stale-fix refusal each emit the same message, which is why it
        // appears twice.
        assertEquals(listOf("Дождитесь актуальных координат GPS", "Дождитесь актуальных координат GPS"), messages)

        reportFix(56.0135, 37.508, 45f)
        assertTrue(state.locationIsFresh && state.accuracyIsLow)
        // false means accuracy is not forced, so the 45 m fix is refused.
        assertNull("low accuracy", viewModel.prepareCapture(false))
        assertEquals("Точность GPS ниже допустимой", messages.last())

        // Forcing accuracy gives a capture whose file already exists and whose draft carries the
        // 45 m accuracy.
        val capture = viewModel.prepareCapture(true)!!
        assertTrue(capture.file.exists())
        assertEquals(45f, capture.draft.accuracyMeters)
        // While a capture is in progress, a second call returns null.
        assertNull("one capture at a time", viewModel.prepareCapture(true))
        // On failure the file is deleted and the capturing flag is cleared.
        viewModel.onCameraCaptureFailed(capture, "Ошибка камеры")
        assertFalse(capture.file.exists() || state.isCapturing)

        reportFix(56.0135, 37.508, 5f, ageMillis = FRESHNESS_MS - 1_000)
        assertTrue(state.locationIsFresh)
        // The age of a fix is measured on the real clock, so the test sleeps; idling the looper
        // would not age it.
        Thread.sleep(1_100)
        assertNull("fix aged past two minutes since it arrived", viewModel.prepareCapture(true))
    }

    @Test
    fun timeoutIsFlaggedAfterTwentySecondsWithoutAFixAndClearedByTheNextFix() {
        viewModel.startLocation()
        // 19.9 s of looper time is just under the 20 s timeout, and the next 0.2 s crosses it.
        idle(Duration.ofMillis(19_900))
        assertFalse(state.locationTimedOut)
        idle(Duration.ofMillis(200))
        assertTrue(state.locationTimedOut)

        reportFix(55.7558, 37.6173, 10f)
        assertFalse(state.locationTimedOut)
        // The new fix clears the timeout, and this 10 m fix allows capture.
        assertTrue(state.canCapture)
    }

    @Test
    fun restartingGpsWithoutANewFixTimesOutAndRechecksTheKeptFix() {
        viewModel.startLocation()
        reportFix(55.7558, 37.6173, 10f, ageMillis = FRESHNESS_MS - 1_000)
        // Restarts location without a new fix; after the sleep the kept fix is past the freshness
        // window, and 21 s later the restart has timed out.
        viewModel.refreshGpsState()
        Thread.sleep(1_100)
        idle(Duration.ofSeconds(21))
        assertTrue(state.locationTimedOut)
        assertFalse(state.locationIsFresh || state.canCapture)
    }

    @Test
    fun aFixArrivingInTimeMeansNoTimeout() {
        viewModel.startLocation()
        reportFix(55.7558, 37.6173, 10f)
        // A fix that arrived before 20 s means no timeout is flagged, even after 30 s.
        idle(Duration.ofSeconds(30))
        assertFalse(state.locationTimedOut)
    }
}
