/*
 * Bundles a prior summary, transcript and output token cap for one summarization call.
 */
package com.altatix.aiagent.compaction

data class SummaryRequest(
    val conversationId: String,
    val previousSummary: String?,
    val transcript: String,
    val maxOutputTokens: Int,
    val turnId: String? = null,
)
