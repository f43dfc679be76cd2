package com.altatix.aiagent.model

/** How much of the supplied model request the counter covered. */
enum class TokenCountCoverage {
    /** System, history, tools, and schemas were included in the count. */
    FULL_REQUEST,

    /** Only part of the supplied request could be counted. */
    PARTIAL_REQUEST,
}
