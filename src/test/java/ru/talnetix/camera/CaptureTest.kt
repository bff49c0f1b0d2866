/*
 * Runs a whole capture under Robolectric, with shadowed camera classes, from the shutter press
 * through the background work to the archive and detail screens, then checks the JPEG files on
 * disk. The device rule is chained outside the compose rule, so permissions, the fake camera, the
 * GPS provider and the settings are ready before MainActivity starts, and the camera is shut down
 * after the activity closes. The camera, Room, the resolver and WorkManager run on their own
 * threads, so the waits here loop on real time and idle the UI between checks. The first test
 * compares the original and stamped images pixel by pixel; the second turns off saving originals
 * and confirms a low-accuracy capture.
 */
package ru.talnetix.camera

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import java.io.File
import java.time.Instant
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import ru.talnetix.camera.data.settings.DataStoreSettingsRepository
import ru.talnetix.camera.stubs.FakeCamera
import ru.talnetix.camera.stubs.FakeCameraImage
import ru.talnetix.camera.stubs.FakeCaptureSession
import ru.talnetix.camera.stubs.FakeImageReader
import ru.talnetix.camera.stubs.FakeSurfaceView
import ru.talnetix.camera.worker.PhotoWorkScheduler

/** The capture job end to end: camera screen shutter → toast → WorkManager → PhotoPipeline → archive. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [FakeCaptureSession::class, FakeImageReader::class, FakeCameraImage::class, FakeSurfaceView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Runs before the activity starts and after it has closed. */
    private val device = object : ExternalResource() {
        override fun before() {
            // Unlike grantCameraAndLocation, this grants fine location only, not coarse.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
            FakeCamera.install(app)
            // With the provider enabled, the screen waits for a fix instead of showing GPS as off.
            shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            // Free space, and WorkManager built again from this test's application.
            TestPhotos.prepareApp()
            // The settings DataStore is process-wide: the settings this file touches go back to
            // their defaults.
            runBlocking { DataStoreSettingsRepository(app).update { it.copy(saveOriginals = true, minimumGpsAccuracyMeters = 30f) } }
            // Clears earlier toasts, so waitForToast sees only this test's toast.
            ShadowToast.reset()
        }

        override fun after() {
            TestPhotos.shutDownCamera()
            TestPhotos.prepareApp()
        }
    }

    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * device.before runs before the compose rule launches the activity, and device.after runs only
     * after the activity has closed.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(device).around(compose)

    @Test
    fun freshFixInQuarterGivesStampedVerifiedPhotoInArchive() {
        // The waiting status shows the screen is up before the fix is sent.
        waitForText("Ожидание GPS…")
        reportFix(56.0135, 37.508, 5f)
        waitForText("±5 м")
        waitForText("Тестовое лесничество, Северное участковое лесничество, кв. 1, выд. не определён")
        pressShutter()

        openArchive()
        // single asserts there is exactly one JPEG in a folder with this name.
        val stamped = single("ready")
        val original = single("original")
        // The camera's JPEG is kept as it came; the stamped one carries the caption panel at the bottom.
        val camera = decode(original)
        val result = decode(stamped)
        assertEquals(camera.width, result.width)
        assertEquals(camera.height, result.height)
        // Rows from 5% to 40% of the height must be nearly unchanged (mean channel difference
        // under 12), while rows from 90% to 99% must differ by more than 40.
        val top = meanDiff(camera, result, 0.05, 0.40)
        val bottom = meanDiff(camera, result, 0.90, 0.99)
        assertTrue("top of the photo should be the camera's (diff $top)", top < 12)
        assertTrue("bottom should carry the panel (diff $bottom)", bottom > 40)
        // The scene stands upright: sky along the top, trees below it, ground down to the panel
        // (which starts at 78% of the height at the highest).
        val rows = (0 until 78).map { tones(result, it / 100.0) }
        assertEquals(listOf("blue", "green", "red").map { tone -> List(3) { tone } }, rows.distinct())

        compose.onNodeWithText("Квартал 1").performClick()
        waitForText("Целостность подтверждена")
        // The detail screen shows both SHA-256 values as text, and they must match the hashes of
        // the files on disk.
        compose.onNodeWithText(TestPhotos.sha256(stamped)).assertExists()
        compose.onNodeWithText(TestPhotos.sha256(original)).assertExists()
        compose.onNodeWithText("Оригинал").assertExists()
    }

    @Test
    fun noFixBlocksShutterLowAccuracyAsksAndOriginalsOffWritesNone() {
        waitForText("Ожидание GPS…")
        shutter().assertIsNotEnabled()

        compose.onNodeWithContentDescription("Настройки").performClick()
        waitForText("Сохранять оригиналы")
        // The device rule set saving originals to true, so this click turns it off before saving.
        compose.onNodeWithText("Сохранять оригиналы").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        waitForText("Настройки сохранены")
        compose.onNodeWithContentDescription("Назад").performClick()
        waitForText("Ожидание GPS…")

        reportFix(56.0135, 37.508, 80f)
        waitForText("±80 м")
        waitForText("Точность ниже допустимой (30 м)")
        // The fix reaches the screen asynchronously, so the shutter is enabled only after a few
        // polls.
        waitUntil("shutter enabled") { runCatching { shutter().assertIsEnabled() }.isSuccess }
        shutter().performClick()
        waitForText("Низкая точность GPS")
        // No toast yet: the low-accuracy dialog waits for confirmation, and only the confirm
        // button below takes the photo.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Снять").performClick()
        waitForToast()

        openArchive()
        compose.onNodeWithText("Квартал 1").performClick()
        waitForText("Целостность подтверждена")
        compose.onNodeWithText("Оригинал не сохранён").assertExists()
        single("ready")
        // With originals turned off, only the stamped file was written.
        assertEquals(emptyList<File>(), files("original"))
    }

    private fun shutter() = compose.onNodeWithContentDescription("Сделать снимок")

    private fun pressShutter() {
        waitUntil("shutter enabled") { runCatching { shutter().assertIsEnabled() }.isSuccess }
        shutter().performClick()
        waitForToast()
    }

    private fun waitForToast() {
        waitUntil("toast") { ShadowToast.getTextOfLatestToast() != null }
        // Checks the toast's exact text after waiting for any toast to appear.
        assertEquals("Снимок сохранён и принят в обработку", ShadowToast.getTextOfLatestToast())
    }

    /** The archive fills once the background work has stored the record. */
    private fun openArchive() {
        compose.onNodeWithContentDescription("Архив").performClick()
        // waitUntil signals a timeout with check, which throws IllegalStateException; that
        // exception is rethrown here with the photo work's states attached.
        try {
            waitForText("Всего фотографий: 1", 30_000)
        } catch (e: IllegalStateException) { // say why the work did not store the photo
            val work = WorkManager.getInstance(app).getWorkInfosByTag(PhotoWorkScheduler.PROCESSING_TAG)
            // get() blocks until WorkManager returns the WorkInfo list for the processing tag.
            throw AssertionError("No photo in the archive; work: ${work.get()}", e)
        }
        // The row's quarter label must be composed before the tests click on it.
        waitForText("Квартал 1")
    }

    private fun locationManager() = app.getSystemService(LocationManager::class.java)

    private fun reportFix(lat: Double, lon: Double, accuracy: Float) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            // The fix carries the current time, so it is fresh; unlike the top-level reportFix,
            // the looper is not idled here, because the waits that follow idle the UI.
            latitude = lat; longitude = lon; this.accuracy = accuracy; time = System.currentTimeMillis()
        }
        shadowOf(locationManager()).simulateLocation(fix)
    }

    private fun files(kind: String): List<File> {
        // When there is no external Pictures directory, the files are looked for under
        // filesDir/pictures instead.
        val root = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: File(app.filesDir, "pictures")
        // walk searches subfolders at any depth; only files ending in .jpg whose parent folder has
        // exactly this name are kept.
        return root.walk().filter { it.isFile && it.parentFile?.name == kind && it.extension == "jpg" }.toList()
    }

    private fun single(kind: String): File = files(kind).also { assertEquals("$kind: $it", 1, it.size) }.single()

    /**
     * The software allocator gives a bitmap whose pixels getPixel can read.
     */
    private fun decode(file: File): Bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { d, _, _ ->
        d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }

    /** The leading channel of pixels across the row at [at] of the height, left, middle and right. */
    private fun tones(b: Bitmap, at: Double): List<String> = listOf(0.1, 0.5, 0.9).map { x ->
        val p = b.getPixel((b.width * x).toInt(), (b.height * at).toInt())
        val rgb = listOf(Color.red(p), Color.green(p), Color.blue(p))
        // The largest channel wins, and a tie goes to the first in red, green, blue order; for
        // example (10, 200, 30) gives green.
        listOf("red", "green", "blue")[rgb.indexOf(rgb.max())]
    }

    /** Mean channel difference between two images over rows [from, to) as fractions of the height. */
    private fun meanDiff(a: Bitmap, b: Bitmap, from: Double, to: Double): Double {
        var sum = 0L
        var n = 0
        // Checks every fourth pixel in both directions; for a 1000-pixel-high image, 0.05 to 0.40
        // covers y = 50, 54 … 398.
        for (y in (a.height * from).toInt() until (a.height * to).toInt() step 4) {
            for (x in 0 until a.width step 4) {
                val p = a.getPixel(x, y)
                val q = b.getPixel(x, y)
                sum += abs(Color.red(p) - Color.red(q)) + abs(Color.green(p) - Color.green(q)) + abs(Color.blue(p) - Color.blue(q))
                // n counts channels, not pixels, so the result is a mean per channel on the 0..255
                // scale.
                n += 3
            }
        }
        return sum.toDouble() / n
    }

    private fun waitForText(text: String, ms: Long = 30_000) =
        waitUntil("\"$text\"", ms) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Real time passes (camera, Room, resolver and WorkManager work on their own threads) while the UI idles. */
    private fun waitUntil(what: String, ms: Long = 30_000, idle: () -> Unit = compose::waitForIdle, done: () -> Boolean) {
        // The deadline uses the wall clock, because the other threads keep working in real time.
        val end = Instant.now().toEpochMilli() + ms
        while (!done()) {
            check(Instant.now().toEpochMilli() < end) { "Timed out waiting for $what" }
            idle()
            // A short real sleep between checks gives the other threads time to make progress.
            Thread.sleep(10)
        }
    }
}
