/*
 * Hashes a file's whole content with SHA-256, streaming it through a buffer instead of loading it
 * into memory.
 */
package ru.talnetix.camera.domain.usecase

import java.io.File
import java.security.MessageDigest
import javax.inject.Inject

class Sha256 @Inject constructor() {
    /**
     * Lowercase hex, 64 characters.
     */
    fun of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                // read returns -1 at end of stream, ending the loop; only the bytes actually read
                // reach the digest.
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
