package com.altatix.aiagent.tool

/** Outcome of a tool invocation. */
enum class ToolStatus { SUCCESS, REFUSED, FAILED, PENDING, PARTIAL, UNKNOWN }
