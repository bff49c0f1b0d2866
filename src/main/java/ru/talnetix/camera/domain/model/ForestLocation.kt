/*
 * Forest plot address where only the district forestry may be absent.
 */
package ru.talnetix.camera.domain.model

data class ForestLocation(
    val forestry: String,
    val districtForestry: String?,
    val quarter: String,
    val allotment: String,
)
