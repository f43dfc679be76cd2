package com.altatix.aiagent.model

import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.FinishReason
import com.altatix.aiagent.message.TokenUsage

/**
 * Result of one model call. Usage defaults to zero tokens and finish reason to STOP.
 */
data class ModelResponse(
    val message: AssistantMessage,
    val usage: TokenUsage = TokenUsage.ZERO,
    val finishReason: FinishReason = FinishReason.STOP,
    /** The model that handled the request, if known. */
    val modelId: String? = null,
    /** Why a fallback was used for this response, or `null` when none was. */
    val fallbackReason: String? = null,
)
