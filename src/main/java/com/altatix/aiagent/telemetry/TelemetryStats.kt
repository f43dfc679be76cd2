package com.altatix.aiagent.telemetry

/**
 * Counter-based health snapshot of the telemetry pipeline.
 */
data class TelemetryStats(
    /** Records received. */
    val received: Long,
    /** Records dropped. */
    val dropped: Long,
    /** Per-sink counters, keyed by sink name. */
    val sinks: Map<String, SinkStats>,
) {
    /**
     * Counters for one sink. Exported and failed count exports, while dropped and skipped count
     * batches.
     */
    data class SinkStats(
        /** Successful exports. */
        val exported: Long,
        /** Failed exports. */
        val failed: Long,
        /** Dropped batches. */
        val dropped: Long,
        /** Skipped batches. */
        val skipped: Long,
    )
}
