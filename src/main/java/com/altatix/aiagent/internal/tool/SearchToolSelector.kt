package com.altatix.aiagent.internal.tool

import com.altatix.aiagent.internal.runtime.ToolSearchSettings
import com.altatix.aiagent.tool.ToolSearchContext
import com.altatix.aiagent.tool.ToolSelectionContext
import com.altatix.aiagent.tool.ToolSelector

internal class SearchToolSelector(private val settings: ToolSearchSettings) : ToolSelector {
    /**
     * Returns null for no cut, else the ranked names plus every name in the always set.
     */
    override suspend fun select(context: ToolSelectionContext): Set<String>? {
        // Always tools are left out here so they neither count against keep nor take a ranked
        // slot.
        val choosable = context.candidates.filter { it.name !in settings.always }
        // No cut when there are too few candidates or the choosable tools
        // already fit within the number to keep.
        if (context.candidates.size < settings.minCandidates || choosable.size <= settings.keep) {
            return null
        }
        // keep=0 needs no search: only the always set is offered.
        if (settings.keep == 0) {
            return settings.always
        }
        val search = ToolSearchContext(
            query = null,
            turn = context.turn,
            candidates = choosable,
            limit = settings.keep,
            models = { purpose, model -> context.model(purpose, model) },
        )
        val ranked = rankWithFallback(settings.search, search, "the first cut of turn ${context.turn.turnId}")
        // A failed search that kept no tools yields no selection.
        if (ranked.failure != null && ranked.tools.isEmpty()) {
            return null
        }
        // Tools kept by a failed search are still used, and always names are added even when they
        // are not among the candidates.
        return ranked.tools.toSet() + settings.always
    }
}
