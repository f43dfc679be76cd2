/*
 * Immutable value carrying a finished turn's verdict, reply text and optional final entry id, plus
 * counters and lists that callers may omit.
 */
package com.altatix.aiagent.execution

import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.turn.CompletionVerdict

/**
 * finalEntryId has no default, so it must be passed even when null; error defaults to null, each
 * count to 0 and each list to empty.
 */
data class CompleteTurnInput(
    val agentName: String,
    val conversationId: String,
    val turnId: String,
    val verdict: CompletionVerdict,
    val text: String,
    val finalEntryId: String?,
    val usage: TokenUsage = TokenUsage.ZERO,
    val iterations: Int = 0,
    val toolCalls: Int = 0,
    val failedToolCalls: Int = 0,
    val unconfirmedToolCalls: Int = 0,
    val activeSkills: List<String> = emptyList(),
    val error: String? = null,
    val outputOperationIds: List<String> = emptyList(),
)
