package com.altatix.aiagent.internal.tool

import com.altatix.aiagent.decision.Decider
import com.altatix.aiagent.decision.DecisionQuestion
import com.altatix.aiagent.decision.DecisionRequest
import com.altatix.aiagent.decision.DecisionResult
import com.altatix.aiagent.internal.decision.DecisionFailure
import com.altatix.aiagent.internal.runtime.UsageMeter
import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.tool.ToolSearch
import com.altatix.aiagent.tool.ToolSearchContext
import com.altatix.aiagent.tool.ToolSpec
import kotlinx.coroutines.currentCoroutineContext

/**
 * A [ToolSearch] ranking candidates with a [Decider]. Each candidate is one decision question; the
 * `0..1` [DecisionResult.scores] are the relevance.
 *
 * [minScore] is a hard relevance floor on the decider's confidence: candidates scoring below it are
 * dropped, so when NO tool reaches [minScore] nothing is returned.
 */
public class DecisionToolSearch internal constructor(
    private val decider: Decider,
    private val minScore: Double,
) : ToolSearch {
    override suspend fun search(context: ToolSearchContext): List<String> {
        // Skips the decider call when nothing could be returned.
        if (context.candidates.isEmpty() || context.limit < 1) return emptyList()

        // User text comes first, then the query with a prefix. Blank parts are dropped, so the
        // evidence is empty if both are blank.
        val evidence =
            listOfNotNull(
                context.turn.userText.trim().takeIf { it.isNotEmpty() },
                context.query?.trim()?.takeIf { it.isNotEmpty() }?.let { "The next step: $it" },
            ).joinToString("\n\n")

        val request =
            DecisionRequest(
                evidence = evidence,
                questions = context.candidates.map { DecisionQuestion(key = it.name, instructions = question(it)) },
            )
        // A candidate with no score is dropped. Scores are clamped before the floor check, so 1.4
        // counts as 1.0.
        val result = decide(request)
        // Keep the top-scoring candidates (best first), dropping any below the relevance floor [minScore].
        return topRanked(context.candidates, context.limit) { spec ->
            result.scores[spec.name]?.coerceIn(0.0, 1.0)?.takeIf { it >= minScore }
        }
    }

    /**
     * Runs the decision and meters its usage into the coroutine's [UsageMeter] (when present) whether
     * it succeeds or fails; a [DecisionFailure] is rethrown after metering.
     */
    private suspend fun decide(request: DecisionRequest): DecisionResult {
        val result =
            try {
                decider.decide(request)
            } catch (failure: DecisionFailure) {
                // Usage from a failed decision is still metered before the failure propagates.
                meter(failure.usage)
                throw failure
            }
        meter(result.usage)
        return result
    }

    private suspend fun meter(usage: TokenUsage) {
        // Without a UsageMeter in the context, the usage is discarded.
        currentCoroutineContext()[UsageMeter.Key]?.add(usage)
    }

    public companion object {
        /**
         * Caps each question's description at 600 characters. Shorter text is kept whole.
         */
        public const val DESCRIPTION_LIMIT: Int = 600

        /** The per-tool question: "would the model call THIS tool to answer this?" */
        public fun question(spec: ToolSpec): String =
            "The assistant would call the tool `${spec.name}` to answer this message. " +
                "What the tool does: ${searchableText(spec).take(DESCRIPTION_LIMIT)}"
    }
}
