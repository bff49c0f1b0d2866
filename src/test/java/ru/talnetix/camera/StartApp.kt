package ru.talnetix.camera

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.talnetix.camera.stubs.FakeCamera
import ru.talnetix.camera.stubs.FakeCameraImage
import ru.talnetix.camera.stubs.FakeCaptureSession
import ru.talnetix.camera.stubs.FakeImageReader
import ru.talnetix.camera.stubs.FakeSurfaceView

/**
 * The README's start command: runs the app in its host, Robolectric, as the host starts it.
 * Not named *Test, so only `-Dtest=StartApp` runs it.
 *
 * Options (system properties):
 *  -Dfix=lat,lon[,accuracy]  a GPS fix reported through Robolectric's ShadowLocationManager
 *  -Dgps=off                 the GPS provider switched off
 *  -Dscreenshot=path         where the PNG goes (default target/screenshot.png)
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The camera device stand-in (stubs/): its shadows here, its back camera installed below.
@Config(qualifiers = "w360dp-h720dp-hdpi", shadows = [FakeCaptureSession::class, FakeImageReader::class, FakeCameraImage::class, FakeSurfaceView::class])
class StartApp {
    @Test
    fun start() {
        // Robolectric has already built the manifest's TalnetixCameraApplication.
        val app = ApplicationProvider.getApplicationContext<Application>()
        println("Application: ${app.javaClass.name}")
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, System.getProperty("gps") != "off")

        FakeCamera.install(app)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()

        System.getProperty("fix")?.takeIf { it.isNotBlank() }?.let { spec ->
            val parts = spec.split(',').map { it.trim().toDouble() }
            val fix = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = parts[0]
                longitude = parts[1]
                if (parts.size > 2) accuracy = parts[2].toFloat()
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
            locations.simulateLocation(fix)
            println("GPS fix reported: ${fix.latitude}, ${fix.longitude}" + if (fix.hasAccuracy()) " ±${fix.accuracy} m" else "")
            settle()
        }

        // Drawing also measures and lays out the Compose content, so the texts below have their places.
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshot") ?: "target/screenshot.png").absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file (${bitmap.width}x${bitmap.height})")

        println("--- Texts on screen ---")
        composeRoots(activity.window.decorView)
            .flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }
            .sortedWith(compareBy({ it.first.top }, { it.first.left }))
            .forEach { println(it.second) }
        println("-----------------------")
    }

    /** Lets the main looper, Compose frames and the background threads (Room, forest map) finish. */
    private fun settle() {
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(30)
        }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Each text and content description with where it is, top to bottom, left to right. */
    private fun texts(node: SemanticsNode): List<Pair<Rect, String>> {
        val config = node.config
        val own = listOfNotNull(
            config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
            config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
            config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
        )
        return own.map { node.boundsInWindow to it } + node.children.flatMap(::texts)
    }
}
