package com.altatix.aiagent.memory

import java.time.Instant

/**
 * A proposed change to existing memory, waiting for the user's approval.
 *
 * [expectedRevision] is the revision of the memory when the change was proposed.
 */
data class MemoryChange(
    val id: String,
    val memoryId: String,
    val expectedRevision: Int,
    val operation: MemoryOperation,
    val proposedTurnId: String,
    val expiresAt: Instant,
    /** The new text, for an [MemoryOperation.UPDATE]. Null for the other operations. */
    val text: String? = null,
    val conversationId: String? = null,
) {
    init {
        // An UPDATE whose text is null, empty or only whitespace throws IllegalArgumentException
        // here.
        require(operation != MemoryOperation.UPDATE || !text.isNullOrBlank()) { "An UPDATE needs the new text" }
        // ARCHIVE and FORGET must leave text null; even an empty string is rejected.
        require(operation == MemoryOperation.UPDATE || text == null) { "Only an UPDATE carries text" }
    }
}
