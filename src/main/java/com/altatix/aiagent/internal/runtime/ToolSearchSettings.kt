/*
 * Holds the toolSearch settings, including the search strategy that rankSearchTools passes to
 * rankWithFallback, and checks numeric bounds when an instance is built.
 */
package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.tool.ToolSearch

internal data class ToolSearchSettings(
    val search: ToolSearch,
    val keep: Int,
    val always: Set<String>,
    val minCandidates: Int,
    val maxUnlocked: Int,
    val searchResults: Int,
) {
    /**
     * Construction throws IllegalArgumentException, so keep = -1 or maxUnlocked = 0 fails, while
     * keep = 0 passes.
     */
    init {
        require(keep >= 0) { "toolSearch keep must not be negative" }
        require(maxUnlocked >= 1) { "toolSearch maxUnlocked must be at least 1" }
        require(searchResults >= 1) { "toolSearch searchResults must be at least 1" }
    }
}
