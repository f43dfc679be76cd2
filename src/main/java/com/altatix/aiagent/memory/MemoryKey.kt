package com.altatix.aiagent.memory

import java.time.Duration

/**
 * A named memory slot the model may read and write by key.
 */
data class MemoryKey(
    /** The key the model writes against. 1-100 of letters, digits, '.', '_' or '-'. */
    val key: String,
    /** What this memory is for. */
    val description: String,
    /** A category for the memory, e.g. FACT / DECISION / TASK / STATUS. */
    val category: String = MemoryRecord.DEFAULT_CATEGORY,
    /** How long the slot lives; null = forever. */
    val expiresAfter: Duration? = null,
) {
    init {
        // The whole key must match, so "a b", an empty key or a 101-character key throws
        // IllegalArgumentException.
        require(Regex("[A-Za-z0-9._-]{1,100}").matches(key)) {
            "Memory key '$key' must be 1-100 letters, digits, '.', '_' or '-'"
        }
    }
}
