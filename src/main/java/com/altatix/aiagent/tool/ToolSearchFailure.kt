package com.altatix.aiagent.tool

/** Stable search diagnostic. */
enum class ToolSearchFailure { TIMEOUT, PROVIDER_ERROR, MALFORMED_RESPONSE, OTHER }
