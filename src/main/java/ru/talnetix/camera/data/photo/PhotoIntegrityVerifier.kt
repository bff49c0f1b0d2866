/*
 * Checks whether a stamped photo on disk still matches its recorded SHA-256, running the file read
 * on the IO dispatcher.
 */
package ru.talnetix.camera.data.photo

import android.net.Uri
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.talnetix.camera.domain.model.IntegrityStatus
import ru.talnetix.camera.domain.model.PhotoRecord
import ru.talnetix.camera.domain.usecase.Sha256

class PhotoIntegrityVerifier @Inject constructor(private val sha256: Sha256) {
    suspend fun verify(photo: PhotoRecord): IntegrityStatus = withContext(Dispatchers.IO) {
        val path = Uri.parse(photo.stampedUri).path ?: return@withContext IntegrityStatus.FILE_MISSING
        val file = File(path)
        // Any path that is not a readable regular file counts as missing.
        if (!file.isFile || !file.canRead()) return@withContext IntegrityStatus.FILE_MISSING
        // Comparison ignores case, so an upper-case stored digest still verifies.
        if (sha256.of(file).equals(photo.stampedSha256, ignoreCase = true)) IntegrityStatus.VERIFIED
        else IntegrityStatus.CHANGED
    }
}
