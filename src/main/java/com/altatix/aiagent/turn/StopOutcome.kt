/*
 * Gives the result of asking a turn to stop: requested, not running, or not found.
 */
package com.altatix.aiagent.turn

enum class StopOutcome {
    REQUESTED,
    NOT_RUNNING,
    NOT_FOUND,
}
