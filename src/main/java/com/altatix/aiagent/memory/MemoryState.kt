/*
 * Holds a memory switch and a generation counter, defaulting to enabled at zero.
 */
package com.altatix.aiagent.memory

data class MemoryState(
    val enabled: Boolean = true,
    val generation: Long = 0L,
)
