package com.altatix.aiagent.tool

/**
 * Thrown by a tool that declines a call; the model sees [message] as a refusal, not a failure.
 */
class ToolRefusedException(message: String) : RuntimeException(message)
