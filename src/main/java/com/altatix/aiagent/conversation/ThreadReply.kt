package com.altatix.aiagent.conversation

import java.time.Instant

/** The turn's visible reply. */
public data class ThreadReply(
    val entryId: String,
    val text: String,
    val createdAt: Instant,
)
