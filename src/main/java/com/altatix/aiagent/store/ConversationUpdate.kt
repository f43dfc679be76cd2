package com.altatix.aiagent.store

/**
 * The writable face of a conversation.
 *
 * Omitted fields are untouched.
 */
data class ConversationUpdate(
    val title: String? = null,
    val metadata: Map<String, String>? = null,
    /** Hiding a conversation without deleting it. */
    val archived: Boolean? = null,
)
