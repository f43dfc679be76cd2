package com.altatix.aiagent.memory

/**
 * Thrown when a remember needs a new slot but the user's memory is already full.
 */
class MemoryFullException(
    message: String = "The user's memory is full. Forget some memories before saving new ones.",
) : IllegalStateException(message)
