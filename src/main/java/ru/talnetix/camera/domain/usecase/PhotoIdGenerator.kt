package ru.talnetix.camera.domain.usecase

import java.util.UUID
import javax.inject.Inject

class PhotoIdGenerator @Inject constructor() {
    fun generate(): UUID = UUID.randomUUID()

    /**
     * The first eight hex digits of the UUID in upper case, e.g. "3F2A9C01".
     */
    fun shortId(id: UUID): String = id.toString().replace("-", "").take(SHORT_ID_LENGTH).uppercase()

    private companion object {
        const val SHORT_ID_LENGTH = 8
    }
}
