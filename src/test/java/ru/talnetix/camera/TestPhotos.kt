package ru.talnetix.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.FileProvider
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.security.MessageDigest
import java.time.ZoneId
import java.time.ZonedDateTime
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import ru.talnetix.camera.data.local.TalnetixDatabase
import ru.talnetix.camera.data.photo.CaptureDraft
import ru.talnetix.camera.domain.model.ForestLocation
import ru.talnetix.camera.domain.model.LocationSource
import ru.talnetix.camera.domain.model.PanelFormat
import ru.talnetix.camera.worker.PhotoWorkScheduler

/** Seeding photos through the app's own processing path (WorkManager, Hilt worker, PhotoPipeline). */
object TestPhotos {
    const val ZONE = "Europe/Moscow"

    val app: TalnetixCameraApplication get() = ApplicationProvider.getApplicationContext()

    /**
     * Static state that would outlive Robolectric's per-test application is set up for this one.
     * WorkManager keeps its instance in static fields: dropped, it is built again on demand from this
     * test's application (its Configuration.Provider, with its HiltWorkerFactory).
     */
    fun prepareApp() {
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        // Robolectric's file system reports no free space until told otherwise.
        ShadowStatFs.registerStats("/", 1_000_000, 500_000, 500_000)
        // Robolectric's native graphics fill their JNI class cache on first use, which aborts the
        // JVM now and then when that first use is a decode on a worker thread: decode here first.
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(writeJpeg().apply { deleteOnExit() }))
        // FileProvider caches its roots per authority in a static map, which would keep the first
        // test's directories.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>)
            .clear()
    }

    fun at(day: Int, hour: Int, minute: Int = 0): Long =
        ZonedDateTime.of(2024, 6, day, hour, minute, 30, 0, ZoneId.of(ZONE)).toInstant().toEpochMilli()

    /** A uniformly green 640x480 JPEG, as the camera would leave it. */
    fun writeJpeg(): File {
        val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawColor(SOURCE_COLOR)
        val dir = File(app.cacheDir, "captures").apply { mkdirs() }
        return File.createTempFile("capture_", ".jpg", dir).also { file ->
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        }
    }

    fun draft(
        id: String,
        capturedAtUtc: Long,
        forest: ForestLocation? = null,
        userName: String = "Иванов",
        saveOriginal: Boolean = true,
        tempPath: String = writeJpeg().path,
    ) = CaptureDraft(
        id = id, shortId = id.take(8).uppercase(), tempPath = tempPath, capturedAtUtc = capturedAtUtc,
        timezone = ZONE, latitude = 56.123456, longitude = 37.654321, accuracyMeters = 4.5f,
        forestLocation = forest, locationSource = if (forest == null) LocationSource.UNKNOWN else LocationSource.MANUAL,
        userName = userName, organization = "Лесхоз", deviceModel = "Robo", logoUri = null,
        panelFormat = PanelFormat.FULL, saveOriginal = saveOriginal, addToSystemGallery = false,
    )

    fun seed(vararg drafts: CaptureDraft): List<WorkInfo> {
        val scheduler = PhotoWorkScheduler(app)
        drafts.forEach(scheduler::enqueue)
        return drafts.map { awaitWork(it.id) }
    }

    fun awaitWork(id: String): WorkInfo {
        val workManager = WorkManager.getInstance(app)
        var info: WorkInfo? = null
        idleUntil("work for $id") {
            info = workManager.getWorkInfosForUniqueWork("process-photo-$id").get().singleOrNull()
            info?.state?.isFinished == true
        }
        return info!!
    }

    /**
     * CameraX is process-wide and the camera screen starts it, so a test that showed the screen
     * shuts it down for the tests after it.
     */
    fun shutDownCamera() {
        val provider = ProcessCameraProvider.getInstance(app)
        idleUntil("camera provider") { provider.isDone }
        val shutdown = runCatching { provider.get().shutdownAsync() }.getOrNull() ?: return
        idleUntil("camera shutdown") { shutdown.isDone }
    }

    private fun idleUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** A second Room instance over the app's database file, to read what the app wrote. */
    fun database(): TalnetixDatabase =
        Room.databaseBuilder(app, TalnetixDatabase::class.java, "talnetix_camera.db").allowMainThreadQueries().build()

    fun sha256(file: File): String = sha256(file.readBytes())

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun fileOf(uri: String?): File = File(requireNotNull(Uri.parse(uri).path))

    val SOURCE_COLOR = Color.rgb(40, 140, 60)
}
