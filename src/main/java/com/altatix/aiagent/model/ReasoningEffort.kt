package com.altatix.aiagent.model

/**
 * How much thinking a model spends before answering.
 */
enum class ReasoningEffort {
    /** No extra reasoning. */
    NONE,
    /**
     * Levels between NONE and MAX, in increasing effort.
     */
    LOW,
    MEDIUM,
    HIGH,
    /** The deepest reasoning the model offers. */
    MAX,
}
