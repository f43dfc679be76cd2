package com.altatix.aiagent.compaction

import java.time.Duration

/**
 * When and how to summarize. At least one threshold must be set; [retainUserTurns] of recent conversation stays verbatim,
 * measured in user turns. [maxDepth] bounds recursive consolidation.
 */
data class CompactionPolicy(
    val triggerTokens: Int? = 100_000,
    val triggerUserTurns: Int? = 20,
    val retainUserTurns: Int = 10,
    val maxSummaryTokens: Int = 1_200,
    val toolOutputClipChars: Int = 500,
    val maxDepth: Int = 1_024,
    /** How long a worker owns a claim before another may retake it. */
    val leaseFor: Duration = Duration.ofMinutes(5),
) {
    init {
        // Zero would keep no recent conversation verbatim, so at least one user turn always stays.
        require(retainUserTurns >= 1) { "retainUserTurns must be at least 1" }
        // Either trigger may be null alone. The defaults set both: 100,000 tokens and 20 user
        // turns.
        require(triggerTokens != null || triggerUserTurns != null) {
            "At least one compaction trigger is required"
        }
    }
}
