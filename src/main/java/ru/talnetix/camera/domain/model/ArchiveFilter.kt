/*
 * Archive search criteria, where a null bound or blank string leaves that criterion unused.
 */
package ru.talnetix.camera.domain.model

data class ArchiveFilter(
    val query: String = "",
    val fromUtc: Long? = null,
    val toUtcExclusive: Long? = null,
    val forestry: String = "",
    val quarter: String = "",
    val allotment: String = "",
    val userName: String = "",
    val uniqueId: String = "",
) {
    /**
     * Counts the set criteria other than query, so with only fromUtc and forestry "12" it gives 2;
     * strings of only spaces count as unset.
     */
    val activeCount: Int
        get() = listOf(
            fromUtc,
            toUtcExclusive,
            forestry.takeIf { it.isNotBlank() },
            quarter.takeIf { it.isNotBlank() },
            allotment.takeIf { it.isNotBlank() },
            userName.takeIf { it.isNotBlank() },
            uniqueId.takeIf { it.isNotBlank() },
        ).count { it != null }
}
