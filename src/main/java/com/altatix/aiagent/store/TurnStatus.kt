package com.altatix.aiagent.store

/**
 * Lifecycle of one turn: [RUNNING] while in progress, then [COMPLETED] or
 * [FAILED].
 */
enum class TurnStatus {
    /**
     * Declaration order sets each ordinal and compareTo result, so reordering changes them.
     */
    RUNNING,
    COMPLETED,
    FAILED,
}
