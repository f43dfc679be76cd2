/*
 * Records one stored message of a conversation, tied to a turn and to an optional parent entry.
 */
package com.altatix.aiagent.store

import com.altatix.aiagent.message.FinishReason
import com.altatix.aiagent.message.Message
import com.altatix.aiagent.message.TokenUsage
import java.time.Instant

/**
 * Only identity, links, message and creation time are required; other metadata defaults to null
 * and flagged to false.
 */
public data class ConversationEntry(
    val id: String,
    val conversationId: String,
    val parentId: String?,
    val turnId: String,
    val message: Message,
    val createdAt: Instant,
    val usage: TokenUsage? = null,
    val finishReason: FinishReason? = null,
    val modelId: String? = null,
    val surfaceRevision: String? = null,
    val flagged: Boolean = false,
)
