/*
 * Result states of an integrity check, including not yet checked.
 */
package ru.talnetix.camera.domain.model

enum class IntegrityStatus {
    NOT_CHECKED,
    VERIFIED,
    CHANGED,
    FILE_MISSING,
}
