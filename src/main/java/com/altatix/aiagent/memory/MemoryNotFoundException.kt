package com.altatix.aiagent.memory

/**
 * Thrown when a memory (or a proposed change) is not found.
 */
class MemoryNotFoundException(
    message: String = "The memory or proposed change was not found.",
) : RuntimeException(message)
