package com.altatix.aiagent.execution

/** Compaction trigger context. */
data class CompactInput(
    val agentName: String,
    val conversationId: String,
    val turnId: String,
    val headEntryId: String,
    val lastContextTokens: Int,
)
