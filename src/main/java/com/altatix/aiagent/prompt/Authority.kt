package com.altatix.aiagent.prompt

/**
 * Signal of how far the model should treat a [ContextBlock] as ground truth.
 */
enum class Authority {
    /** Non-negotiable rules. */
    POLICY,

    /** Identity / persona. */
    IDENTITY,

    /** Vouched-for facts. */
    AUTHORITATIVE,

    /** Informational reference. */
    REFERENCE,
}
