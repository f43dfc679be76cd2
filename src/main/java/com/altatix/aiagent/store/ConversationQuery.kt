/*
 * Paging request whose init rejects any limit outside 1..200, so an invalid query cannot be
 * constructed.
 */
package com.altatix.aiagent.store

public data class ConversationQuery(
    val limit: Int = 50,
    val after: String? = null,
    val includeArchived: Boolean = false,
) {
    init {
        require(limit in 1..MAX_LIMIT) { "limit must be between 1 and $MAX_LIMIT" }
    }

    public companion object {
        public const val MAX_LIMIT: Int = 200
    }
}
