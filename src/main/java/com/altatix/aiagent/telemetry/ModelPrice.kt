/*
 * Prices a TokenUsage as a Cost: cost splits the counts into disjoint input and output buckets,
 * bills each at its own per-million rate or the base rate when unset, and divides by one million.
 */
package com.altatix.aiagent.telemetry

import com.altatix.aiagent.message.TokenUsage

/** Prices per million tokens in [currency]. Disjoint buckets: plain input, cached input, cache writes, output and reasoning. */
data class ModelPrice(
    val inputPerMillion: Double,
    val outputPerMillion: Double,
    val cachedInputPerMillion: Double? = null,
    val cacheWritePerMillion: Double? = null,
    val reasoningPerMillion: Double? = null,
    val currency: String = "USD",
) {
    init {
        // Unset optional prices are dropped before the check.
        require(listOfNotNull(inputPerMillion, outputPerMillion, cachedInputPerMillion, cacheWritePerMillion, reasoningPerMillion).all { it >= 0.0 }) {
            "Prices cannot be negative"
        }
    }

    fun cost(usage: TokenUsage): Cost {
        val cached = usage.cachedInputTokens.coerceAtLeast(0)
        val written = usage.cacheWriteTokens.coerceAtLeast(0)
        // Cached and written tokens come out of inputTokens; for example, 1000 input, 300 cached
        // and 100 written leaves 600 plain.
        val plainInput = (usage.inputTokens - cached - written).coerceAtLeast(0)
        // Reasoning is clamped to 0..outputTokens and removed from output, so it is billed once.
        val reasoning = usage.reasoningTokens.coerceIn(0, usage.outputTokens.coerceAtLeast(0))
        val output = (usage.outputTokens - reasoning).coerceAtLeast(0)
        val input =
            plainInput * inputPerMillion + cached * (cachedInputPerMillion ?: inputPerMillion) + written * (cacheWritePerMillion ?: inputPerMillion)
        val outputCost = output * outputPerMillion + reasoning * (reasoningPerMillion ?: outputPerMillion)
        return Cost(input / MILLION, outputCost / MILLION, currency)
    }

    private companion object {
        const val MILLION = 1_000_000.0
    }
}
