/*
 * Drives the whole app under Robolectric through the archive list, the photo detail and the
 * settings screen, and checks what the UI shows against the Room records, the files on disk and
 * the intents the app starts. All three tests seed records through TestPhotos, move between
 * screens by content description or text, and read shared files back through the content resolver.
 * setUp resets the DataStore settings to defaults and drains the activities started at launch, so
 * later nextStartedActivity checks see only what the test itself triggered. tearDown closes the
 * database, writes back the settings captured when the class was built, and shuts the camera down.
 */
package ru.talnetix.camera

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import ru.talnetix.camera.data.settings.DataStoreSettingsRepository
import ru.talnetix.camera.domain.model.AppSettings
import ru.talnetix.camera.domain.model.ForestLocation
import ru.talnetix.camera.TestPhotos.app
import ru.talnetix.camera.TestPhotos.at
import ru.talnetix.camera.TestPhotos.draft
import ru.talnetix.camera.TestPhotos.fileOf
import ru.talnetix.camera.TestPhotos.sha256

/** Jobs 7–15 in the launched app: its Hilt component, Room, DataStore and WorkManager. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppJobsTest {
    /**
     * The rule launches MainActivity before setUp runs, so setUp can wait for the camera screen's
     * start-up requests and then discard them.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Holds the same records the app shows: the assertions after delete and after clearing the
     * thumbnail cache read the app's changes through this DAO.
     */
    private val database = TestPhotos.database()
    private val dao = database.photoDao()

    // DataStore keeps its instance across Robolectric tests: each test starts from the defaults, and
    // what it found is put back afterwards.
    private val settings = DataStoreSettingsRepository(app)
    /**
     * Read when the test instance is built, before setUp replaces the settings with defaults;
     * tearDown writes this value back.
     */
    private val found = runBlocking { settings.settings.first() }

    @Before fun setUp() {
        TestPhotos.prepareApp()
        // Settings saved by another test in the same process would otherwise carry over, for
        // example saving originals turned off.
        runBlocking { settings.update { AppSettings() } }
        // The camera screen asks for its permissions first; only later starts are checked.
        compose.waitForIdle()
        // count() makes the lazy sequence keep taking nextStartedActivity until it returns null,
        // which empties the queue; the number itself is discarded.
        generateSequence { shadowOf(app).nextStartedActivity }.count()
        // The same for the activity's startActivityForResult queue, which holds any permission
        // requests made at launch.
        generateSequence { shadowOf(compose.activity).nextStartedActivityForResult }.count()
    }

    @After fun tearDown() {
        // Closed before the settings are restored; the camera is shut down last.
        database.close()
        runBlocking { settings.update { found } }
        TestPhotos.shutDownCamera()
    }

    /**
     * Seeds a and b on day 10 and c on day 11, with no forest location for c; the list therefore
     * shows two day headers, and c's row shows the undetermined-quarter text.
     */
    @Test fun archiveListsSearchesFiltersSharesADayAndOpensAPhoto() {
        val a = draft("a1b2c3d4-0001", at(10, 9), ForestLocation("Сосновское", "Южное", "12", "5"))
        val b = draft("b2c3d4e5-0002", at(10, 11), ForestLocation("Берёзовское", null, "7", "1"), userName = "Петров")
        val c = draft("c3d4e5f6-0003", at(11, 8))
        TestPhotos.seed(a, b, c)
        compose.onNodeWithContentDescription("Архив").performClick()

        // Job 7: days with their counts, newest first, rows with thumbnail, time and quarter.
        compose.waitForText("Всего фотографий: 3")
        compose.onNodeWithText("11.06.2024").assertExists()
        compose.onNodeWithText("1 фото").assertExists()
        compose.onNodeWithText("10.06.2024").assertExists()
        compose.onNodeWithText("2 фото").assertExists()
        compose.onNodeWithText("Квартал не определён").assertExists()
        // The lazy list composes only visible rows. The label for id a1b2c3d4-0001 is A1B2C3D4,
        // and b's is B2C3D4E5.
        scrollTo(hasContentDescription("Миниатюра A1B2C3D4"))
        compose.onNodeWithText("09:00:30").assertExists()
        compose.onNodeWithText("Квартал 12").assertExists()
        // Scrolls back to the top so the search field is composed before text is typed into it.
        scrollTo(hasText("Поиск"))

        // The lower-case "сосн" matches only a's forestry, so the total drops to 1 and b's quarter
        // 7 row disappears.
        compose.onNodeWithText("Поиск").performTextInput("сосн")
        compose.waitForText("Всего фотографий: 1")
        compose.onNodeWithText("Квартал 7").assertDoesNotExist()
        // After input, the field is found by the text it now holds.
        compose.onNodeWithText("сосн").performTextClearance()
        compose.waitForText("Всего фотографий: 3")

        compose.onNodeWithContentDescription("Фильтр").performClick()
        // Quarter 7 together with b's user name in lower case matches only b.
        compose.onNodeWithText("Квартал").performTextInput("7")
        compose.onNodeWithText("Пользователь").performTextInput("петров")
        compose.onNodeWithText("Применить").performClick()
        compose.waitForText("Всего фотографий: 1")
        // The filter badge shows 2, one for each filled field (quarter and user); ArchiveRulesTest
        // checks the same count on ArchiveFilter.
        compose.onNode(hasContentDescription("Фильтр") and hasText("2")).assertExists()
        compose.onNodeWithText("B2C3D4E5").assertExists()
        compose.onNodeWithContentDescription("Фильтр").performClick()
        // Resetting clears both fields, so all three photos return and the badge with 2 goes away.
        compose.onNodeWithText("Сбросить").performClick()
        compose.waitForText("Всего фотографий: 3")
        compose.onNode(hasContentDescription("Фильтр") and hasText("2")).assertDoesNotExist()

        // Job 8: the ZIP of 10.06 (the second day listed) goes to the share sheet.
        scrollTo(hasText("2 фото"))
        compose.onAllNodesWithText("Поделиться днём")[1].performClick()
        // Blocks until the chooser is started, then returns the SEND intent it wraps, checked to
        // carry the zip type.
        val share = sharedIntent("application/zip")
        val entries = mutableMapOf<String, ByteArray>()
        // Each nextEntry moves to the next entry, and readBytes reads only that entry to its end;
        // the loop stops when nextEntry returns null.
        ZipInputStream(app.contentResolver.openInputStream(streamOf(share))).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes() }
        }
        val manifest = JSONObject(String(entries.getValue("manifest.json")))
        assertEquals(2, manifest.getInt("photoCount"))
        // Three entries are the manifest plus the two photos of 10.06; c's day is not included.
        assertEquals(3, entries.size)
        val photos = manifest.getJSONArray("photos")
        // For each manifest photo, the bytes in its archive entry and the manifest's hash must
        // both equal the database's stampedSha256.
        val ids = (0 until photos.length()).map { i ->
            val photo = photos.getJSONObject(i)
            val bytes = entries.getValue(photo.getString("archiveEntry"))
            val record = checkNotNull(runBlocking { dao.getById(photo.getString("id")) })
            assertEquals(record.stampedSha256, photo.getString("stampedSha256"))
            assertEquals(record.stampedSha256, sha256(bytes))
            record.id
        }
        // Here the manifest lists a (09:00) before b (11:00), the reverse of the list's
        // newest-first order.
        assertEquals(listOf(a.id, b.id), ids)

        // Job 9: the row opens the photo with all its metadata.
        scrollTo(hasText("B2C3D4E5"))
        // Tapping the row label opens the detail screen, whose contents replace the list.
        compose.onNodeWithText("B2C3D4E5").performClick()
        compose.waitForText("Берёзовское")
        compose.onNodeWithText("10.06.2024 11:00:30", substring = true).assertExists()
        listOf("b2c3d4e5-0002", "56.123456, 37.654321", "±4.5 м", "7", "1",
            "Не указано", "Введено вручную", "Петров", "Лесхоз", "Robo").forEach {
            // The detail screen scrolls, so each value is brought into view before it is asserted.
            compose.onNodeWithText(it).performScrollTo().assertExists()
        }
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.waitForText("Всего фотографий: 3")

        // A changed photo stops the day's archive with a message, and nothing is shared.
        val changed = checkNotNull(runBlocking { dao.getById(a.id) })
        // A single appended byte changes the file's SHA-256, so it no longer matches the stored
        // stampedSha256.
        fileOf(changed.stampedUri).appendBytes(byteArrayOf(1))
        compose.onAllNodesWithText("Поделиться днём")[1].performClick()
        compose.waitForText("Файл A1B2C3D4 изменён. Проверьте целостность фотографии")
        // No chooser was started, so the share was stopped before any intent was sent.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * One record is seeded; opening its detail runs the integrity check, which passes while the
     * stamped file is untouched.
     */
    @Test fun detailVerifiesExportsSharesOpensTheMapAndDeletes() {
        val a = draft("a1b2c3d4-0001", at(10, 9), ForestLocation("Сосновское", "Южное", "12", "5"))
        TestPhotos.seed(a)
        val record = checkNotNull(runBlocking { dao.getById(a.id) })
        compose.onNodeWithContentDescription("Архив").performClick()
        compose.waitForText("A1B2C3D4")
        compose.onNodeWithText("A1B2C3D4").performClick()
        compose.waitForText("Целостность подтверждена")

        // Job 11: the JSON copy of the record through the share sheet.
        compose.onNodeWithText("Сохранить JSON-копию").performScrollTo().performClick()
        // The JSON copy is read through the shared content URI, and its id and hash must match the
        // stored record.
        val json = JSONObject(read(streamOf(sharedIntent("application/json"))).decodeToString())
        assertEquals(a.id to record.stampedSha256, json.getString("id") to json.getString("stampedSha256"))
        assertEquals("Сосновское", json.getString("forestry"))

        // Job 12: the stamped photo is shared, and its place opens on a map.
        compose.onNodeWithText("Поделиться\nс оверлеем").performScrollTo().performClick()
        // The shared image is byte for byte the stamped file on disk.
        assertTrue(read(streamOf(sharedIntent("image/jpeg"))).contentEquals(fileOf(record.stampedUri).readBytes()))
        compose.onNodeWithText("Открыть на карте").performScrollTo().performClick()
        val map = checkNotNull(shadowOf(app).nextStartedActivity)
        assertEquals(Intent.ACTION_VIEW, map.action)
        // The same latitude,longitude pair appears both in the path and in the q parameter of the
        // geo URI.
        assertEquals("geo:56.123456,37.654321?q=56.123456,37.654321", map.dataString)

        // Job 10: a changed file, then a missing one.
        val stamped = fileOf(record.stampedUri)
        // The file is changed first and deleted afterwards, because a deleted file cannot be
        // changed; each state gives its own result from the check.
        stamped.appendBytes(byteArrayOf(0))
        compose.onNodeWithText("Проверить").performScrollTo().performClick()
        compose.waitForText("Файл был изменён")
        assertTrue(stamped.delete())
        compose.onNodeWithText("Проверить").performClick()
        compose.waitForText("Файл отсутствует")

        // Job 13: delete asks first; then the row and its files are gone and the archive is back.
        val exported = File(app.cacheDir, "exports/talnetix_A1B2C3D4.json")
        assertTrue(exported.isFile)
        compose.onNodeWithContentDescription("Удалить").performClick()
        // Cancelling the confirmation leaves the record in the database.
        compose.onNodeWithText("Отмена").performClick()
        assertTrue(runBlocking { dao.getById(a.id) } != null)
        compose.onNodeWithContentDescription("Удалить").performClick()
        // The first Delete is the toolbar icon (content description); this one is the dialog's
        // button, found by its text.
        compose.onNodeWithText("Удалить").performClick()
        compose.waitForText("Фотографий нет")
        compose.onNodeWithText("Архив").assertExists()
        assertNull(runBlocking { dao.getById(a.id) })
        // The stamped file was already deleted above, so the original, the thumbnail and the
        // export are the files left to check.
        listOf(fileOf(record.originalUri), fileOf(record.thumbnailUri), exported).forEach {
            assertFalse("$it deleted", it.exists())
        }
    }

    /**
     * Seeding creates a thumbnail file, and its path is kept so that clearing the cache can be
     * checked on disk.
     */
    @Test fun settingsClearThumbnailsAndAreSavedAcrossRecreation() {
        val a = draft("a1b2c3d4-0001", at(10, 9))
        TestPhotos.seed(a)
        val thumbnail = fileOf(checkNotNull(runBlocking { dao.getById(a.id) }).thumbnailUri)
        assertTrue(thumbnail.isFile)
        compose.onNodeWithContentDescription("Настройки").performClick()

        // Job 14: every field, a GeoJSON file picked as a document, saved with a message.
        compose.onNodeWithText("Имя пользователя").performScrollTo().performTextReplacement("Сидоров")
        compose.onNodeWithText("Организация").performTextReplacement("Лесничество №1")
        compose.onNodeWithText("Минимальная точность GPS, м").performTextReplacement("15")
        // Saving originals starts on in the defaults from setUp, so this click turns it off; the
        // check after recreation expects it off.
        compose.onNodeWithText("Сохранять оригиналы").performScrollTo().performClick()
        compose.onNodeWithText("Компактная").performScrollTo().performClick()
        // A GeoJSON file with an empty feature list, returned to the picker as a file URI.
        val geoJson = File(app.filesDir, "forest.geojson").apply { writeText("{\"features\":[]}") }
        compose.onNodeWithText("Выбрать GeoJSON").performScrollTo().performClick()
        // The picker was started for a result from the activity, so receiveResult can hand
        // RESULT_OK and the file URI straight back to it; the screen then shows the file name.
        val pick = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(compose.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(geoJson)))
        compose.waitForText("forest.geojson")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitForText("Настройки сохранены")
        compose.mainClock.advanceTimeBy(10_000) // the message goes

        // Job 15, then the saved settings come back in a recreated activity.
        compose.onNodeWithText("Очистить кэш миниатюр").performScrollTo().performClick()
        compose.waitForText("Кэш миниатюр очищен")
        assertFalse(thumbnail.exists())
        assertNull(runBlocking { dao.getById(a.id) }!!.thumbnailUri)
        // Recreation builds a new activity, and idling the main looper lets it load the settings
        // back from DataStore before the fields are checked.
        compose.activityRule.scenario.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForText("Сидоров")
        compose.onNodeWithText("Лесничество №1").assertExists()
        compose.onNodeWithText("15").assertExists()
        compose.onNodeWithText("Сохранять оригиналы").performScrollTo().assertIsOff()
        compose.onNodeWithText("Компактная").performScrollTo().assertIsSelected()
        compose.onNodeWithText("forest.geojson").performScrollTo().assertExists()
    }

    /** Waits, driving the UI and the main looper, until a node with this text is composed. */
    private fun ComposeTestRule.waitForText(text: String) =
        waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * performScrollToNode works on lazy lists, whose rows are not in the tree until scrolled to;
     * onNode requires exactly one node with a scroll-to-node action on screen.
     */
    private fun scrollTo(matcher: SemanticsMatcher) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
    }

    /**
     * Each poll idles the UI first, then takes the next started activity, which also removes it
     * from the queue; the first one started must be a chooser wrapping a SEND of the given type.
     */
    private fun sharedIntent(type: String): Intent {
        var started: Intent? = null
        compose.waitUntil(15_000) {
            compose.waitForIdle()
            started = shadowOf(app).nextStartedActivity
            started != null
        }
        val chooser = started!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to type, send.action to send.type)
        return send
    }

    /**
     * The stream must be a content URI from the authority asserted here, not a file path.
     */
    private fun streamOf(send: Intent): Uri {
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content" to "ru.talnetix.camera.files", uri.scheme to uri.authority)
        return uri
    }

    /**
     * Opens the URI through the content resolver and reads it to the end; use closes the stream.
     */
    private fun read(uri: Uri): ByteArray = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
}
