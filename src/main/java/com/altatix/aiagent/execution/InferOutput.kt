package com.altatix.aiagent.execution

import com.altatix.aiagent.message.FinishReason
import com.altatix.aiagent.message.TokenUsage

/**
 * What one infer step produced: the persisted [entryId], the raw assistant [text], the
 * model's [toolCalls] (argument text untouched) and the finish metadata.
 *
 * [quotaExhausted] records that the infer step ran out of quota without producing an
 * assistant message. The output is otherwise empty (`entryId == ""`, no text or tool calls).
 *
 * [stopped] records that a graceful stop fired before this model step started. Like
 * [quotaExhausted], the output is then empty.
 */
data class InferOutput(
    val entryId: String,
    val text: String,
    val toolCalls: List<PlannedToolCall> = emptyList(),
    val finishReason: FinishReason = FinishReason.STOP,
    val usage: TokenUsage = TokenUsage.ZERO,
    val quotaExhausted: Boolean = false,
    val stopped: Boolean = false,
)
