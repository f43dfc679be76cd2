package com.altatix.aiagent.internal.runtime

/**
 * Internal sentinel values shared by the engine.
 */
internal object EngineMarkers {
    /** Attribute key that marks a failure as quota exhaustion. */
    const val QUOTA_ATTRIBUTE = "aiagent.quota_exhausted"

    /** Marker for tool-call arguments that are invalid. */
    const val INVALID_ARGUMENTS = "__invalid_arguments__"
}
