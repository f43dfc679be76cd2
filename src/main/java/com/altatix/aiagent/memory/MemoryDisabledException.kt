package com.altatix.aiagent.memory

/**
 * Thrown when code tries to write memory while memory is switched off.
 */
class MemoryDisabledException(
    message: String = "Saving memories is turned off.",
) : RuntimeException(message)
