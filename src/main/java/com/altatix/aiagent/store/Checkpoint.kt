/*
 * Holds a conversation summary anchored at one entry, with its token estimate and creation time.
 */
package com.altatix.aiagent.store

import java.time.Instant

public data class Checkpoint(
    val id: String,
    val conversationId: String,
    val anchorEntryId: String,
    val summary: String,
    val tokenEstimate: Int,
    val createdAt: Instant,
)
