/*
 * Tests BundledForestDatabaseResolver, which installs a map database from the app's assets into
 * the forest-map folder under noBackupFilesDir and resolves points to forest quarters. The first
 * test seeds that folder with a short copy whose marker file holds the manifest's hash, plus a
 * file of another version. It then checks that lookups work, the short copy is replaced and the
 * other file is removed. The second test serves assets from a package built on the fly whose
 * manifest disagrees with the database, and expects an error with nothing installed.
 */
package ru.talnetix.camera.data.forest

import android.content.Context
import android.content.ContextWrapper
import android.content.res.ApkAssets
import android.content.res.AssetManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import ru.talnetix.camera.domain.model.ForestLocation

@RunWith(AndroidJUnit4::class)
class BundledForestDatabaseResolverTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val mapDirectory = File(context.noBackupFilesDir, "forest-map")

    /**
     * Builds the location expected for a quarter number; the other fields are fixed by the bundled
     * test map.
     */
    private fun quarter(number: String) =
        ForestLocation("Тестовое лесничество", "Северное участковое лесничество", number, "не определён")

    @Test
    fun resolvesQuartersOfTheBundledMapAndReplacesADamagedCopy() = runBlocking {
        // A short leftover copy with a matching marker, and a copy of another map version.
        mapDirectory.mkdirs()
        // 100 zero bytes, far shorter than the real database, next to a marker that does match the
        // manifest, so the marker alone must not be enough to keep this copy.
        File(mapDirectory, "forest_map_v1.db").writeBytes(ByteArray(100))
        File(mapDirectory, "forest_map_v1.sha256").writeText(manifest().getString("databaseSha256"))
        val stale = File(mapDirectory, "forest_map_v0.db").apply { writeBytes(ByteArray(10)) }

        val resolver = BundledForestDatabaseResolver(context)
        assertEquals(quarter("1"), resolver.resolve(56.0135, 37.508))
        assertEquals(quarter("4"), resolver.resolve(56.0045, 37.524))
        // A point outside every quarter of the map resolves to null.
        assertNull(resolver.resolve(56.03, 37.6))
        // The installed copy now has length 4096 instead of the 100 bytes seeded above, so the
        // short copy was replaced.
        assertEquals(4096L, File(mapDirectory, "forest_map_v1.db").length())
        assertFalse(stale.exists())
    }

    @Test
    fun manifestNotMatchingTheAssetFailsWithoutInstalling() {
        val database = context.assets.open("forest_map_v1.db").use { it.readBytes() }
        // Each broken manifest gets its own version, so its files and its package name stay apart
        // from the other case; one has a size one byte short and the other has a hash that is not
        // the asset's.
        val wrongSize = manifest().put("version", "size_check").put("databaseBytes", database.size - 1L)
        val wrongHash = manifest().put("version", "hash_check").put("databaseSha256", "0".repeat(64))
        for (changed in listOf(wrongSize, wrongHash)) {
            val version = changed.getString("version")
            val error = assertThrows(version, IllegalStateException::class.java) {
                // The failure is expected on the first resolve, which is where the install
                // happens.
                runBlocking { BundledForestDatabaseResolver(withAssets(changed, database)).resolve(56.0135, 37.508) }
            }
            assertEquals("Не удалось проверить встроенную лесную карту", error.message)
            // Neither the database nor the marker file for that version may be left behind after
            // the failed check.
            assertFalse(version, File(mapDirectory, "$version.db").exists())
            assertFalse(version, File(mapDirectory, "$version.sha256").exists())
        }
    }

    private fun manifest() =
        JSONObject(context.assets.open("forest_map_manifest.json").bufferedReader().use { it.readText() })

    /** The app context, but with assets read from a package holding the given manifest and map. */
    private fun withAssets(manifest: JSONObject, database: ByteArray): Context {
        // The package is named after the manifest version, so the two cases do not overwrite each
        // other's file.
        val apk = File(context.cacheDir, "${manifest.getString("version")}.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("assets/forest_map_manifest.json"))
            zip.write(manifest.toString().toByteArray())
            zip.putNextEntry(ZipEntry("assets/forest_map_v1.db"))
            zip.write(database)
        }
        // The AssetManager reads only this zip, and the wrapper overrides just getAssets, so the
        // file folders are still the app's and mapDirectory is still the folder being checked.
        val assets = AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.path)).build()
        return object : ContextWrapper(context) {
            override fun getAssets(): AssetManager = assets
        }
    }
}
