/*
 * Lists the ways a turn can end, from a normal finish to rejection.
 */
package com.altatix.aiagent.turn

enum class CompletionVerdict {
    FINISHED,
    STOPPED_EARLY,
    HIT_ITERATION_CAP,
    QUOTA_EXHAUSTED,
    CRASHED,
    REJECTED,
}
