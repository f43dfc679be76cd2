package com.altatix.aiagent.memory

/**
 * Filters for looking up memory records.
 *
 * [limit] must lie between 1 and [MAX_LIMIT].
 */
data class MemoryQuery(
    val text: String? = null,
    val category: String? = null,
    val kind: MemoryKind? = null,
    val status: MemoryStatus? = MemoryStatus.ACTIVE,
    val limit: Int = 50,
    val includeExpired: Boolean = false,
) {
    init {
        // Checked at construction, so copy() with a limit outside 1..500, such as 0 or 501, throws
        // IllegalArgumentException.
        require(limit in 1..MAX_LIMIT) { "limit must be between 1 and $MAX_LIMIT" }
    }

    companion object {
        /** Largest allowed [limit]. */
        const val MAX_LIMIT = 500
    }
}
