package com.altatix.aiagent.internal.decision

import com.altatix.aiagent.message.TokenUsage

/**
 * The Decision Provider failed to give a usable answer.
 */
public class DecisionFailure(
    public val kind: Kind,
    message: String,
    cause: Throwable? = null,

    /**
     * Tokens already spent before the attempt failed.
     */
    public val usage: TokenUsage = TokenUsage.ZERO,
) : RuntimeException(message, cause) {
    /**
     * MALFORMED_RESPONSE is used when an answer arrives but cannot be read as scores in [0, 1].
     */
    public enum class Kind { TIMEOUT, PROVIDER_ERROR, MALFORMED_RESPONSE }
}
