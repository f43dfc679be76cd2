package com.altatix.aiagent.internal.provider

import com.altatix.aiagent.internal.model.LangChain4jModelClient
import com.altatix.aiagent.internal.model.ReasoningLog
import com.altatix.aiagent.internal.model.ReasoningMapping
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ReasoningEffort
import dev.langchain4j.model.anthropic.AnthropicChatRequestParameters

/**
 * Reasoning for Anthropic extended thinking, for LangChain4j clients built by
 * [AnthropicModelProvider].
 *
 * Anthropic has two thinking dialects:
 *
 * - **4.6 and later** take an adaptive `output_config.effort`, set on the client — see [Adaptive].
 * - **Claude 3 and 4.5 and earlier** take an explicit `budget_tokens` per request — see [Budget].
 */
internal object AnthropicReasoning {
    private val VERSIONED = Regex("claude-(?:opus|sonnet|haiku)-(\\d+)(?:-(\\d+))?")

    /**
     * Whether [model] takes an explicit `budget_tokens`: Claude 3 and any versioned model below
     * 4.6. Models without a recognised version use adaptive thinking.
     */
    fun usesBudgetTokens(model: String): Boolean {
        val id = model.lowercase()
        // Claude 3 names put the version before the family, as in claude-3-5-sonnet, which
        // VERSIONED cannot match, so they are caught here.
        if ("claude-3" in id) return true

        val version = VERSIONED.find(id) ?: return false
        val major = version.groupValues[1].toInt()
        // A minor of more than two digits is a date suffix, not a version.
        val minor = version.groupValues[2].takeIf { it.length in 1..2 }?.toInt() ?: 0

        return major < 4 || (major == 4 && minor < 6)
    }

    /**
     * Anthropic's `effort` value for [effort]; NONE maps to "low".
     */
    fun effort(effort: ReasoningEffort): String =
        when (effort) {
            ReasoningEffort.NONE, ReasoningEffort.LOW -> "low"
            ReasoningEffort.MEDIUM -> "medium"
            ReasoningEffort.HIGH -> "high"
            ReasoningEffort.MAX -> "max"
        }

    /**
     * The thinking budget for [effort] as a share of [maxTokens], clamped to at least [MIN_BUDGET]
     * and leaving [ANSWER_RESERVE] tokens for the answer.
     *
     * Null for [ReasoningEffort.NONE], or when [maxTokens] is below twice [MIN_BUDGET].
     */
    fun budget(
        effort: ReasoningEffort,
        maxTokens: Int,
    ): Int? {
        val floor = MIN_BUDGET
        // Below 2048 the reserved answer and the minimum budget cannot both fit. This guard also
        // keeps the coerceIn upper bound at or above the floor, which coerceIn requires.
        if (effort == ReasoningEffort.NONE || maxTokens < 2 * floor) return null

        val budget =
            when (effort) {
                // This branch is unreachable after the early return and only keeps the when
                // exhaustive.
                ReasoningEffort.NONE -> 0
                ReasoningEffort.LOW -> maxTokens / 4
                ReasoningEffort.MEDIUM -> maxTokens / 2
                // Dividing first keeps the intermediate within Int. For example, 8192 / 4 * 3 =
                // 6144.
                ReasoningEffort.HIGH -> maxTokens / 4 * 3
                // Everything but the answer reserve, so the answer still fits in max_tokens.
                ReasoningEffort.MAX -> maxTokens - ANSWER_RESERVE
            }

        // With maxTokens 8192: LOW 2048, MEDIUM 4096, HIGH 6144, MAX 7168. With 2048, every effort
        // clamps to 1024.
        return budget.coerceIn(floor, maxTokens - ANSWER_RESERVE)
    }

    /** Tokens kept clear of the thinking budget, so the answer has room inside `max_tokens`. */
    private const val ANSWER_RESERVE = 1024

    /**
     * 4.6 and later: the effort is built into the client, so a new effort rebuilds it through
     * [build].
     */
    class Adaptive(
        private val build: (ReasoningEffort) -> LangChain4jModelClient,
    ) : ReasoningMapping {
        override fun rebuild(effort: ReasoningEffort): LangChain4jModelClient = build(effort)
    }

    /**
     * 4.5 and earlier: `budget_tokens`, sent per request.
     */
    class Budget(
        private val defaultMaxTokens: Int,
    ) : ReasoningMapping {
        override fun parameters(
            effort: ReasoningEffort,
            request: ModelRequest,
        ): AnthropicChatRequestParameters? {
            // NONE sends no thinking parameters, so the request runs without thinking.
            if (effort == ReasoningEffort.NONE) return null

            // Falls back to the client's max tokens when the request sets none.
            val maxTokens = request.parameters.maxOutputTokens ?: defaultMaxTokens

            val budget = budget(effort, maxTokens)
            if (budget == null) {
                // A max_tokens too small for the minimum budget drops thinking for this request
                // instead of failing it.
                ReasoningLog.ignored(
                    effort,
                    null,
                    "max_tokens $maxTokens leaves no room for the minimum thinking budget of" +
                        " $MIN_BUDGET tokens",
                )
                return null
            }

            return AnthropicChatRequestParameters.builder()
                .thinkingType(ENABLED)
                .thinkingBudgetTokens(budget)
                .returnThinking(true)
                .build()
        }
    }

    // Values of Anthropic's thinking parameters.
    const val ENABLED = "enabled"

    const val ADAPTIVE = "adaptive"

    const val SUMMARIZED = "summarized"

    /**
     * Anthropic's minimum for `budget_tokens` — see [budget].
     */
    const val MIN_BUDGET = 1024
}
