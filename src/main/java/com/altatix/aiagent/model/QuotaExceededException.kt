package com.altatix.aiagent.model

/**
 * Thrown by a [ModelClient] when the provider's quota is used up; the turn ends with the agent's
 * quota-exhausted text.
 */
class QuotaExceededException(message: String = "Model quota exceeded", cause: Throwable? = null) :
    RuntimeException(message, cause)
