/*
 * Five fixed finish reasons, where OTHER covers any case the other four do not name.
 */
package com.altatix.aiagent.message

enum class FinishReason {
    STOP,
    LENGTH,
    TOOL_CALLS,
    CONTENT_FILTER,
    OTHER,
}
