package com.altatix.aiagent.internal.provider

import com.altatix.aiagent.model.ReasoningEffort
import dev.langchain4j.model.googleai.GeminiThinkingConfig
import dev.langchain4j.model.googleai.GeminiThinkingConfig.GeminiThinkingLevel

/**
 * Maps the provider-neutral [ReasoningEffort] onto Gemini's thinking config, picking the
 * API style by model generation:
 *
 *  - Gemini 3+ (e.g. `gemini-3.1-pro`) uses `thinkingLevel`.
 *  - Older models (e.g. Gemini 2.5) use a numeric `thinkingBudget` (tokens).
 *
 * `NONE` maps to `thinkingBudget(0)` on older models and to `thinkingLevel(MINIMAL)` on 3+;
 * thoughts are included for every other effort.
 */
internal object GeminiReasoning {
    /**
     * A name with no "gemini-N" part, such as a bare alias, returns false and falls back to the
     * token budget.
     */
    fun usesThinkingLevel(model: String): Boolean {
        // Extract the leading Gemini major version: "gemini-3.1-pro" -> 3, "gemini-2.5-flash" -> 2.
        val major =
            VERSION.find(model.lowercase())?.groupValues?.get(1)?.toInt()
                ?: return false
        // Any major version of 3 or more counts, so "gemini-10-x" also uses thinking levels.
        return major >= 3
    }

    fun level(effort: ReasoningEffort): GeminiThinkingLevel =
        when (effort) {
            ReasoningEffort.NONE -> GeminiThinkingLevel.MINIMAL
            ReasoningEffort.LOW -> GeminiThinkingLevel.LOW
            ReasoningEffort.MEDIUM -> GeminiThinkingLevel.MEDIUM
            ReasoningEffort.HIGH, ReasoningEffort.MAX -> GeminiThinkingLevel.HIGH
        }

    /**
     * Budgets are thinking tokens; NONE's 0 turns thinking off on older models.
     */
    fun budget(effort: ReasoningEffort): Int =
        when (effort) {
            ReasoningEffort.NONE -> 0
            ReasoningEffort.LOW -> 1024
            ReasoningEffort.MEDIUM -> 8192
            ReasoningEffort.HIGH -> 16384
            ReasoningEffort.MAX -> 24576
        }

    fun thinkingConfig(
        model: String,
        effort: ReasoningEffort,
    ): GeminiThinkingConfig {
        val builder = GeminiThinkingConfig.builder()
        if (usesThinkingLevel(model)) {
            builder.thinkingLevel(level(effort))
        } else {
            builder.thinkingBudget(budget(effort))
        }
        // NONE never sets includeThoughts, which keeps it in step with returnThinking in the
        // provider.
        if (effort != ReasoningEffort.NONE) {
            builder.includeThoughts(true)
        }
        return builder.build()
    }

    /**
     * The minor version is optional, so "gemini-3-pro" matches as major 3; only the first match
     * counts.
     */
    private val VERSION = Regex("""gemini-(\d+)(?:\.\d+)?""")
}
