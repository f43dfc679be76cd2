package com.altatix.aiagent.tool

/**
 * How repeated calls to the same tool are handled.
 */
enum class DuplicatePolicy {
    DEFAULT,
    ALLOW_REPEAT,
    REPLAY_PREVIOUS,
    REJECT,
}
