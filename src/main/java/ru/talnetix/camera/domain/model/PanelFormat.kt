/*
 * Two panel layouts; AppSettings uses FULL unless told otherwise.
 */
package ru.talnetix.camera.domain.model

enum class PanelFormat {
    FULL,
    COMPACT,
}
