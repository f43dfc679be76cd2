package com.altatix.aiagent.execution

/** Outcome of a compaction attempt, with an optional [detail]. */
data class CompactOutput(
    val compacted: Boolean,
    val detail: String? = null,
)
