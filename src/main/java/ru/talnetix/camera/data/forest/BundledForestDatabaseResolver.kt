/*
 * Finds the forest quarter that contains a WGS84 point, using a SQLite database shipped in the app
 * assets. resolve projects the point to Web Mercator, picks a 25 km grid cell and queries the
 * candidate quarters for that cell. It then decodes each geometry and returns the first quarter
 * whose polygon holds the point. openDatabase extracts the asset into no-backup storage on first
 * use, checks its size and SHA-256 against the manifest, runs quick_check and caches one read-only
 * handle under a mutex so concurrent callers share it.
 */
package ru.talnetix.camera.data.forest

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File
import java.security.MessageDigest

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.math.floor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

import ru.talnetix.camera.domain.model.ForestLocation

@Singleton
class BundledForestDatabaseResolver @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val databaseMutex = Mutex()
    private var database: SQLiteDatabase? = null

    suspend fun resolve(
        latitude: Double,
        longitude: Double,
    ): ForestLocation? = withContext(Dispatchers.IO) {
        val mercator = WebMercator.fromWgs84(latitude, longitude)
        // The x value held in longitude is divided by the cell size. For example, 60,000 m gives
        // floor(2.4) = 2, and -1 m gives -1. Using floor rather than truncation keeps negative
        // coordinates out of cell 0.
        val cellX = floor(mercator.longitude / GRID_CELL_SIZE_METERS).toLong()
        val cellY = floor(mercator.latitude / GRID_CELL_SIZE_METERS).toLong()
        val opened = openDatabase()

        val cursor = opened.rawQuery(QUERY_LOCATION, arrayOf(cellX.toString(), cellY.toString()))
        cursor.use {
            val forestryIndex = it.getColumnIndexOrThrow("forestry")
            val districtIndex = it.getColumnIndexOrThrow("district_forestry")
            val dachaIndex = it.getColumnIndexOrThrow("dacha")
            val quarterIndex = it.getColumnIndexOrThrow("quarter")
            val geometryIndex = it.getColumnIndexOrThrow("geometry")

            while (it.moveToNext()) {
                val geometry = ForestGeometryCodec.decode(it.getBlob(geometryIndex))
                // The grid cell only narrows the candidates. A decoded geometry may hold several
                // polygons, and the point must lie inside at least one of them.
                if (geometry.none { polygon -> GeoMath.contains(mercator, polygon) }) continue

                return@withContext ForestLocation(
                    forestry = it.getString(forestryIndex),
                    districtForestry = listOf(
                        it.optionalString(districtIndex),
                        it.optionalString(dachaIndex),
                    ).filterNotNull().distinct().joinToString(" · ").ifBlank { null },
                    quarter = it.getString(quarterIndex),
                    allotment = UNKNOWN_ALLOTMENT,
                )
            }
        }
        // Reached when the cell has no rows or no row's geometry contains the point.
        null
    }

    private suspend fun openDatabase(): SQLiteDatabase = databaseMutex.withLock {
        // The cached handle is reused only while it is open. A closed handle goes through the full
        // extract-and-check path again.
        database?.takeIf { it.isOpen }?.let { return@withLock it }

        val manifest = readManifest()
        val file = ensureDatabaseFile(manifest)
        val opened = SQLiteDatabase.openDatabase(
            file.absolutePath,
            null,
            SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS,
        )

        // Verify the extracted database is intact before caching it
        val quickCheck = opened.rawQuery("PRAGMA quick_check", null).use { cursor ->
            check(cursor.moveToFirst()) { "Check failed." }
            cursor.getString(0)
        }
        // A failed check throws before the handle is cached, so the next call tries again.
        check(quickCheck == "ok") { "Повреждена встроенная лесная карта" }
        database = opened
        opened
    }

    private fun readManifest(): ForestDatabaseManifest {
        val text = context.assets.open(MANIFEST_ASSET).bufferedReader().use { it.readText() }
        val json = JSONObject(text)
        return ForestDatabaseManifest(
            version = json.getString("version"),
            databaseFile = json.getString("databaseFile"),
            databaseBytes = json.getLong("databaseBytes"),
            databaseSha256 = json.getString("databaseSha256"),
        )
    }

    private fun ensureDatabaseFile(manifest: ForestDatabaseManifest): File {
        val directory = File(context.noBackupFilesDir, DATABASE_DIRECTORY).apply { mkdirs() }
        val destination = File(directory, "${manifest.version}.db")
        val marker = File(directory, "${manifest.version}.sha256")
        // Extraction is skipped only when the file exists, its length matches the manifest, and
        // the marker holds the manifest hash.
        val alreadyExtracted = destination.isFile &&
            destination.length() == manifest.databaseBytes &&
            marker.readTextOrNull() == manifest.databaseSha256

        if (!alreadyExtracted) {
            // The asset is streamed into a temporary file while being hashed and is synced to
            // disk. It is renamed to the destination only after both size and hash match.
            val temporary = File(directory, "${manifest.version}.tmp")
            temporary.delete()
            val digest = MessageDigest.getInstance("SHA-256")
            context.assets.open(manifest.databaseFile).use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                    output.flush()
                    output.fd.sync()
                }
            }
            // Lowercase two-digit hex per byte; this must match the manifest string exactly for
            // the check to pass.
            val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
            check(temporary.length() == manifest.databaseBytes && actualHash == manifest.databaseSha256) {
                "Не удалось проверить встроенную лесную карту"
            }

            destination.delete()
            check(temporary.renameTo(destination)) { "Не удалось установить встроенную лесную карту" }
            // The marker is written last, so an interrupted install leaves no matching marker and
            // forces a fresh extraction.
            marker.writeText(manifest.databaseSha256)
        }

        // Remove files left over from other database versions
        directory.listFiles()?.forEach { file ->
            if (file != destination && file != marker &&
                (file.extension == "db" || file.extension == "tmp" || file.extension == "sha256")
            ) {
                file.delete()
            }
        }
        return destination
    }

    private fun Cursor.optionalString(index: Int): String? =
        if (isNull(index)) null else getString(index)?.trim()?.takeIf { it.isNotBlank() }

    private fun File.readTextOrNull(): String? =
        runCatching { readText().trim() }.getOrNull()

    private data class ForestDatabaseManifest(
        val version: String,
        val databaseFile: String,
        val databaseBytes: Long,
        val databaseSha256: String,
    )

    companion object {
        private const val MANIFEST_ASSET = "forest_map_manifest.json"
        private const val DATABASE_DIRECTORY = "forest-map"
        const val UNKNOWN_ALLOTMENT = "не определён"
        // Must agree with the cell_x and cell_y values stored in quarter_grid, or lookups hit the
        // wrong cells.
        private const val GRID_CELL_SIZE_METERS = 25_000.0

        // ORDER BY q.id makes the returned quarter deterministic when several polygons contain the
        // point.
        private const val QUERY_LOCATION = """
            SELECT l.forestry, l.district_forestry, l.dacha, q.quarter, q.geometry
            FROM quarter_grid AS g
            JOIN quarters AS q ON q.id = g.quarter_id
            JOIN locations AS l ON l.id = q.location_id
            WHERE g.cell_x = ? AND g.cell_y = ?
            ORDER BY q.id
        """
    }
}
