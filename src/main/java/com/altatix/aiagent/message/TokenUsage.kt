/*
 * Token counts per category, all defaulting to zero, that add together field by field.
 */
package com.altatix.aiagent.message

import com.fasterxml.jackson.annotation.JsonIgnore

data class TokenUsage(
    val inputTokens: Int = 0,
    val outputTokens: Int = 0,
    val cachedInputTokens: Int = 0,
    val cacheWriteTokens: Int = 0,
    val reasoningTokens: Int = 0,
) {
    /**
     * Counts only input plus output, and Jackson leaves it out of serialized output.
     */
    @get:JsonIgnore
    val totalTokens: Int
        get() = inputTokens + outputTokens

    /**
     * Example: 3 input and 5 output plus 2 input and 1 output gives 5 input and 6 output.
     */
    operator fun plus(other: TokenUsage) = TokenUsage(
        inputTokens = this.inputTokens + other.inputTokens,
        outputTokens = this.outputTokens + other.outputTokens,
        cachedInputTokens = this.cachedInputTokens + other.cachedInputTokens,
        cacheWriteTokens = this.cacheWriteTokens + other.cacheWriteTokens,
        reasoningTokens = this.reasoningTokens + other.reasoningTokens,
    )

    companion object {
        // Identity for plus, usable as a fold seed.
        val ZERO = TokenUsage()
    }
}
