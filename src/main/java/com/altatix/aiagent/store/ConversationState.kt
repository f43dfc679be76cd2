/*
 * Tracks a conversation's head entry, active skills and active turn, each empty by default.
 */
package com.altatix.aiagent.store

public data class ConversationState(
    val conversationId: String,
    val headEntryId: String? = null,
    val activeSkills: Set<String> = emptySet(),
    val activeTurnId: String? = null,
)
