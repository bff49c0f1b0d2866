/*
 * Carries the stamp header and the ordered body lines drawn beneath it.
 */
package ru.talnetix.camera.data.photo

data class StampText(
    val header: String,
    val bodyLines: List<String>
)
