/*
 * Holds the per-turn caps and time windows, each with a default, and checks some of the counts
 * when the object is built.
 */
package com.altatix.aiagent.turn

import com.altatix.aiagent.tool.RepeatPolicy
import java.time.Duration

data class AgentLimits(
    val maxIterations: Int = 12,
    val maxToolCalls: Int = 48,
    val maxHistoryEntries: Int = 400,
    val maxToolResultChars: Int = 40_000,
    val toolTimeout: Duration? = null,
    val staleTurnAfter: Duration = Duration.ofMinutes(30),
    val inFlightGrace: Duration = Duration.ofSeconds(30),
    val repeat: RepeatPolicy = RepeatPolicy(),
) {
    /**
     * require throws IllegalArgumentException, so maxIterations 0 or a negative maxToolCalls
     * fails. Zero tool calls or zero result chars is allowed.
     */
    init {
        require(maxIterations >= 1) { "maxIterations must be at least 1" }
        require(maxToolCalls >= 0) { "maxToolCalls must not be negative" }
        require(maxToolResultChars >= 0) { "maxToolResultChars must not be negative" }
    }
}
