package com.altatix.aiagent.telemetry

/**
 * How much raw content telemetry captures.
 */
enum class ContentCapture {
    /** No raw content — metrics, costs, tokens and structure only. */
    NONE,

    /** Prompt and completion text. */
    IO,

    /** [IO] plus tool-call arguments and results. */
    FULL;

    /** True when this level is at least as capturing as [other]. */
    fun includes(other: ContentCapture): Boolean = ordinal >= other.ordinal
}
