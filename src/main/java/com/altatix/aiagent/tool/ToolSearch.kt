package com.altatix.aiagent.tool

import com.altatix.aiagent.decision.Decider
import com.altatix.aiagent.internal.decision.ModelDecider
import com.altatix.aiagent.internal.tool.DecisionToolSearch
import com.altatix.aiagent.internal.tool.LexicalToolSearch

/**
 * Finds tools relevant to the current turn and returns their names.
 */
interface ToolSearch {
    /** Return the relevant tool names. */
    suspend fun search(context: ToolSearchContext): List<String>

    companion object {
        /** Search tool metadata with lexical scoring. */
        fun lexical(): ToolSearch = LexicalToolSearch

        /** Search tool metadata with the context's configured model. */
        internal fun routed(minScore: Double = DEFAULT_MIN_SCORE): ToolSearch = object : ToolSearch {
            // A new decider is built on every call, so each search uses the model resolved from
            // that request's context.
            override suspend fun search(context: ToolSearchContext): List<String> =
                DecisionToolSearch(ModelDecider(context.model(), false), minScore).search(context)
        }

        /** Search with a caller-owned [Decider]. */
        fun byDecisions(decider: Decider, minScore: Double = DEFAULT_MIN_SCORE): ToolSearch =
            DecisionToolSearch(decider, minScore)

        // Default minScore shared by routed and decider-based searches.
        const val DEFAULT_MIN_SCORE = 0.1
    }
}
