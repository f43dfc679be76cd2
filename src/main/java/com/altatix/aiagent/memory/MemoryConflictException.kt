package com.altatix.aiagent.memory

/**
 * Thrown when a memory changed since it was read, so a write would overwrite a newer value.
 */
class MemoryConflictException(
    message: String = "The memory changed; read it again before writing.",
) : RuntimeException(message)
