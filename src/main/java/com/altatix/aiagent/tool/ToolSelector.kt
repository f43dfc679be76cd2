package com.altatix.aiagent.tool

import com.altatix.aiagent.internal.tool.ModelToolSelector

/**
 * Chooses which tools are sent to the model. Selectors return names from
 * [ToolSelectionContext.candidates].
 */
interface ToolSelector {
    /**
     * Names should come from context.candidates; as a Set, no tool can be returned twice.
     */
    suspend fun select(context: ToolSelectionContext): Set<String>?

    companion object {
        fun byModel(
            model: String? = null,
            maxTools: Int = 8,
            always: Set<String> = emptySet(),
            minCandidates: Int = 6,
            guidance: String? = null,
        ): ToolSelector = ModelToolSelector(model, maxTools, always, minCandidates, guidance)
    }
}
