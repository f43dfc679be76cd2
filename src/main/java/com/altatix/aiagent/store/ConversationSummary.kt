package com.altatix.aiagent.store

import com.altatix.aiagent.turn.CompletionVerdict
import java.time.Instant

/**
 * One conversation as a list view or a detail pane reads it.
 */
data class ConversationSummary(
    val conversationId: String,
    val ownerKey: String?,
    /** The explicit title, or null when nothing has named this conversation. */
    val title: String?,
    val createdAt: Instant,
    val updatedAt: Instant,
    /** The committed transcript tip. */
    val headEntryId: String? = null,
    /** Completed turns. */
    val turnCount: Int = 0,
    val lastTurnId: String? = null,
    /** Where the last turn rests. */
    val lastVerdict: CompletionVerdict? = null,
    /** The turn that owns the row right now, or null when nothing runs. */
    val activeTurnId: String? = null,
    val metadata: Map<String, String> = emptyMap(),
    /** Whether the conversation has been archived. */
    val archived: Boolean = false,
)
