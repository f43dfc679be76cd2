/*
 * Bundles one turn into a single value: status, optional user message, steps in list order,
 * visible reply, result, verdict and token usage, plus nullable request id, agent name and
 * timestamps.
 */
package com.altatix.aiagent.conversation

import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.store.TurnStatus
import com.altatix.aiagent.turn.CompletionVerdict
import com.altatix.aiagent.turn.TurnResult
import java.time.Instant

public data class ThreadTurn(
    val turnId: String,
    val requestId: String?,
    val agentName: String?,
    val status: TurnStatus,
    val summarized: Boolean,
    val user: ThreadUserMessage?,
    val steps: List<ThreadStep>,
    val reply: ThreadReply?,
    val result: TurnResult?,
    val verdict: CompletionVerdict?,
    val usage: TokenUsage,
    val startedAt: Instant?,
    val completedAt: Instant?,
)
