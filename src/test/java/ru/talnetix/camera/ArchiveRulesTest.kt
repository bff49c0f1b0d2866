/*
 * Checks RoomPhotoRepository's filtering against an in-memory Room database holding three records
 * one day apart, and ArchiveFilter.activeCount on its own. The repository test saves the records,
 * then takes the first list observePhotos emits for each filter and compares the last character of
 * each short id, so "3" stands for the third record. Records 1 and 2 have every field filled;
 * record 3 has none, which tests how missing values behave.
 */
package ru.talnetix.camera

import androidx.room.Room
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import ru.talnetix.camera.TestPhotos.app
import ru.talnetix.camera.data.local.TalnetixDatabase
import ru.talnetix.camera.data.photo.PhotoFileStore
import ru.talnetix.camera.data.repository.RoomPhotoRepository
import ru.talnetix.camera.domain.model.ArchiveFilter
import ru.talnetix.camera.domain.model.LocationSource
import ru.talnetix.camera.domain.model.PhotoRecord

/** The archive's matching rules (RoomPhotoRepository) and the filter's active count. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArchiveRulesTest {
    /**
     * Milliseconds in a day; the three records fall 1, 2 and 3 days after the epoch.
     */
    private val day = 86_400_000L

    @Test fun repositoryMatchesEachFilterRule() = runBlocking {
        // Held in memory only and discarded by close at the end.
        val database = Room.inMemoryDatabaseBuilder(app, TalnetixDatabase::class.java).build()
        val repository = RoomPhotoRepository(database, database.photoDao(), PhotoFileStore(app))
        listOf(
            record("11111111-aaaa-0001", "ABCD0001", 1 * day, "Сосновское", "12", "5", "Иванов", "Лесхоз"),
            record("22222222-bbbb-0002", "ABCD0002", 2 * day, "Берёзовское", "7", "12", "Петров", null),
            record("33333333-cccc-0003", "EFGH0003", 3 * day, null, null, null, null, null),
        ).forEach { repository.savePhoto(it) }

        // flowOf gives a flow with just this one filter, and first() takes the first list the
        // repository builds from it.
        suspend fun ids(filter: ArchiveFilter) =
            repository.observePhotos(flowOf(filter)).first().map { it.shortId.takeLast(1) }

        // Newest first; blank fields filter nothing.
        assertEquals(listOf("3", "2", "1"), ids(ArchiveFilter(query = "  ", forestry = " ", quarter = "", uniqueId = " ")))
        // The date range includes its start and excludes its end.
        assertEquals(listOf("2", "1"), ids(ArchiveFilter(fromUtc = 1 * day, toUtcExclusive = 3 * day)))
        // Fields match by case-insensitive substring; a missing value never matches.
        assertEquals(listOf("1"), ids(ArchiveFilter(forestry = " сосн ", userName = "иван")))
        assertEquals(listOf("2"), ids(ArchiveFilter(quarter = "7", allotment = "12")))
        // "ское" is in both forestries; record 3 has no forestry, so it is left out.
        assertEquals(listOf("2", "1"), ids(ArchiveFilter(forestry = "ское")))
        // The unique id matches the full id or the short id.
        assertEquals(listOf("2"), ids(ArchiveFilter(uniqueId = "bbbb")))
        // Matches only the short id EFGH0003, regardless of case.
        assertEquals(listOf("3"), ids(ArchiveFilter(uniqueId = "efgh")))
        // The query runs across the joined fields, even across neighbours ("12 5": quarter, allotment).
        assertEquals(listOf("1"), ids(ArchiveFilter(query = "12 5")))
        assertEquals(listOf("1"), ids(ArchiveFilter(query = " ЛЕСХОЗ ")))
        // "12" is record 1's quarter and record 2's allotment, so both match.
        assertEquals(listOf("2", "1"), ids(ArchiveFilter(query = "12")))
        database.close()
    }

    @Test fun activeCountCountsSetBoundsAndNonBlankFieldsButNotTheQuery() {
        // The query is not counted, and blank or empty fields are not counted either, so the total
        // is 0.
        assertEquals(0, ArchiveFilter(query = "12", forestry = "  ", userName = "").activeCount)
        // A bound counts as soon as it is set, even when its value is 0.
        assertEquals(2, ArchiveFilter(fromUtc = 0L, quarter = "12").activeCount)
        // All eight positional values are set; everything except the query counts, which gives 7.
        assertEquals(
            7,
            ArchiveFilter("q", 1L, 2L, "Лес", "1", "2", "Иванов", "ABC").activeCount,
        )
    }

    /**
     * Builds a PhotoRecord positionally; at fills the third value and the last two, and the file
     * URI points under /none, where no file exists.
     */
    private fun record(
        id: String, shortId: String, at: Long, forestry: String?, quarter: String?, allotment: String?,
        user: String?, organization: String?,
    ) = PhotoRecord(
        id, shortId, at, "UTC", 56.0, 37.0, null, forestry, null, quarter, allotment, LocationSource.MANUAL,
        user, organization, "Robo", null, "file:///none/$shortId.jpg", null, null, "00", at, at,
    )
}
