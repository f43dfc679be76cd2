package com.altatix.aiagent.decision

/**
 * What a provider-backed score value means.
 */
public enum class ScoreMeaning {
    PROBABILITY,
    STATED,
    /**
     * Makes no claim about how a score value should be read.
     */
    UNSPECIFIED,
}
