package com.altatix.aiagent.memory

import java.time.Instant

/**
 * Partial update for a memory record.
 *
 * Every field is optional. Because [expiresAt] can itself be null, removing an expiry is
 * requested separately through [clearExpiry].
 */
data class MemoryPatch(
    val text: String? = null,
    val value: Map<String, Any?>? = null,
    val category: String? = null,
    val status: MemoryStatus? = null,
    val expiresAt: Instant? = null,
    val clearExpiry: Boolean = false,
)
