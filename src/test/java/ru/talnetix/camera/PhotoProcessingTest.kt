/*
 * Runs captures end to end through the app's photo worker and checks what ends up in the database
 * and on disk. The first test enqueues two drafts with TestPhotos.seed and waits for WorkManager
 * to finish them. It then reads the records through a second Room instance and compares the stored
 * hashes with the files at the recorded URIs. The second test builds the worker directly with
 * TestListenableWorkerBuilder, so it can set the input data and the attempt count, and checks
 * which errors give a failure and which give a retry. setUp runs before each test so that
 * WorkManager, FileProvider and disk-stat state belong to that test's application.
 */
package ru.talnetix.camera

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import ru.talnetix.camera.TestPhotos.app
import ru.talnetix.camera.TestPhotos.at
import ru.talnetix.camera.TestPhotos.draft
import ru.talnetix.camera.TestPhotos.fileOf
import ru.talnetix.camera.TestPhotos.sha256
import ru.talnetix.camera.data.photo.CaptureDraft
import ru.talnetix.camera.data.photo.PhotoFileStore
import ru.talnetix.camera.domain.model.ForestLocation
import ru.talnetix.camera.worker.Keys
import ru.talnetix.camera.worker.PhotoProcessingWorker
import ru.talnetix.camera.worker.toWorkData

/** Job 6: a capture goes through WorkManager, the Hilt-built worker and PhotoPipeline. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoProcessingTest {
    @Before fun setUp() = TestPhotos.prepareApp()

    @Test fun enqueuedCaptureIsStampedHashedAndStored() {
        val forest = ForestLocation("Сосновское", "Южное", "12", "5")
        // kept has a forest location and the default saveOriginal = true, while notKept turns the
        // original off, so one run covers both branches.
        val kept = draft("a1b2c3d4-0001", at(10, 9), forest = forest)
        val notKept = draft("b2c3d4e5-0002", at(10, 10), saveOriginal = false)
        // The hash is taken before seeding because the worker deletes the temporary capture, as
        // the assertion further down checks.
        val sourceHash = sha256(File(kept.tempPath))

        val infos = TestPhotos.seed(kept, notKept)

        // seed returns WorkInfo in the order of its arguments, so index 0 belongs to kept.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED), infos.map { it.state })
        assertEquals(kept.id, infos[0].outputData.getString(Keys.ID))
        val dao = TestPhotos.database().photoDao()
        val record = checkNotNull(runBlocking { dao.getById(kept.id) })
        // shortId comes from the draft helper as the first 8 characters of the id in upper case,
        // so "a1b2c3d4-0001" gives "A1B2C3D4"; quarter "12" is the forest location's.
        assertEquals("A1B2C3D4" to "12", record.shortId to record.quarter)
        assertEquals("Сосновское" to "Иванов", record.forestry to record.userName)
        val stamped = fileOf(record.stampedUri)
        assertEquals(sha256(stamped), record.stampedSha256)
        // The original is a byte copy of the capture, hashed as captured.
        assertEquals(sourceHash, record.originalSha256)
        assertEquals(sourceHash, sha256(fileOf(record.originalUri)))
        assertFalse("the temporary capture is removed", File(kept.tempPath).exists())

        // Same size as the capture, the picture kept at the top and the caption panel at the bottom.
        val image = BitmapFactory.decodeFile(stamped.path)
        assertEquals(640 to 480, image.width to image.height)
        // close allows for JPEG loss: a pixel near the top (y = 20) must still look like the
        // capture, and one near the bottom (y = 470) must not.
        assertTrue(close(image.getPixel(320, 20), TestPhotos.SOURCE_COLOR))
        assertFalse(close(image.getPixel(320, 470), TestPhotos.SOURCE_COLOR))
        assertEquals(512, BitmapFactory.decodeFile(fileOf(record.thumbnailUri).path).width)

        val other = checkNotNull(runBlocking { dao.getById(notKept.id) })
        assertNull(other.originalUri)
        assertNull(other.originalSha256)
        assertEquals(sha256(fileOf(other.stampedUri)), other.stampedSha256)
        // The folder holding the kept original lists only that file, so the draft with
        // saveOriginal = false wrote no original beside it.
        val originals = fileOf(record.originalUri).parentFile!!.list()!!.toList()
        assertEquals(listOf(fileOf(record.originalUri).name), originals)
    }

    @Test fun workerFailsOnBadInputAndRetriesOnlyStorageErrors() = runBlocking {
        // With no draft, run sends empty input data, and the worker fails at once with an error
        // message instead of retrying.
        assertEquals(Result.failure(workDataOf(Keys.ERROR to "Некорректные данные снимка")), run(null, 0))

        // A missing capture is not an I/O error: it fails at once.
        val missing = draft("c3d4e5f6-0003", at(11, 8), tempPath = File(app.cacheDir, "none.jpg").path)
        assertEquals(
            Result.failure(workDataOf(Keys.ERROR to "Временный снимок не создан или недоступен")),
            run(missing, 0),
        )

        // A file where the originals folder belongs makes copying the original an IOException.
        val blocked = draft("d4e5f6a7-0004", at(11, 9))
        // PhotoFileStore is asked where an original for this capture time would go; "x.jpg" is
        // only a name used to reach the parent folder.
        val originalDir = PhotoFileStore(app).outputFiles(blocked.capturedAtUtc, blocked.timezone, "x.jpg").original.parentFile!!
        originalDir.deleteRecursively()
        originalDir.writeText("not a folder")
        assertEquals(Result.retry(), run(blocked, 0))
        assertTrue("a retry still has its capture", File(blocked.tempPath).isFile)
        // The same storage error on a run with attempt count 3 becomes a failure that carries an
        // error message, and no record is left in the database.
        val last = run(blocked, 3)
        assertTrue(last is Result.Failure)
        assertNotNull(last.outputData.getString(Keys.ERROR))
        assertNull(runBlocking { TestPhotos.database().photoDao().getById(blocked.id) })
    }

    /**
     * The worker is built through the application's worker factory, so it gets its dependencies as
     * it would under WorkManager; the attempt count is what the worker sees as its prior runs.
     */
    private suspend fun run(draft: CaptureDraft?, attempt: Int): Result =
        TestListenableWorkerBuilder<PhotoProcessingWorker>(app)
            .setWorkerFactory(app.workerFactory)
            .setInputData(draft?.toWorkData() ?: workDataOf())
            .setRunAttemptCount(attempt)
            .build()
            .doWork()

    /**
     * Sums the absolute per-channel RGB differences and accepts less than 40, e.g. SOURCE_COLOR
     * (40, 140, 60) against (45, 135, 62) gives 5 + 5 + 2 = 12, which counts as close.
     */
    private fun close(a: Int, b: Int) =
        abs(Color.red(a) - Color.red(b)) + abs(Color.green(a) - Color.green(b)) + abs(Color.blue(a) - Color.blue(b)) < 40
}
