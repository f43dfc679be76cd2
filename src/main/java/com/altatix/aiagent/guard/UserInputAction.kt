package com.altatix.aiagent.guard

/**
 * How user input whose risk reached the threshold is handled.
 */
enum class UserInputAction {
    /** Let the input through unchanged. */
    IGNORE,

    /** Let the input through and record the risk. */
    FLAG,

    /** Refuse the input. */
    REJECT,
}
