package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.internal.tool.Ranked
import com.altatix.aiagent.internal.tool.rankWithFallback
import com.altatix.aiagent.store.TurnRecord
import com.altatix.aiagent.tool.ToolSearchContext

/**
 * Ranks the hidden tool set for a `search_tools` call using the configured search strategy.
 *
 * @param settings `toolSearch` settings holding the search strategy.
 * @param search the search context to rank against.
 * @param turn turn record whose id labels the ranking call.
 *
 * @return the ranked result of the search.
 */
internal suspend fun rankSearchTools(
    settings: ToolSearchSettings,
    search: ToolSearchContext,
    turn: TurnRecord,
): Ranked {
    // The label carries the turn id, e.g. "search_tools on turn 7", so each turn's ranking call is
    // distinguishable; only settings.search is read here.
    return rankWithFallback(settings.search, search, "search_tools on turn ${turn.turnId}")
}
