/*
 * Holds a fetched slice of a conversation's turns, plus its entry, paging and active-turn ids.
 */
package com.altatix.aiagent.conversation

data class ConversationThread(
    val conversationId: String,
    val headEntryId: String?,
    val fromEntryId: String?,
    val turns: List<ThreadTurn>,
    val before: String?,
    val activeTurnId: String?,
)
