package com.altatix.aiagent.memory

import java.time.Instant

/**
 * Single immutable memory entry.
 */
data class MemoryRecord(
    /** Memory identifier. */
    val id: String,
    /** Kind of this record. */
    val kind: MemoryKind,
    /** Human-readable memory content. */
    val text: String,
    /** Optional record key. */
    val key: String? = null,
    /** Structured value; empty by default. */
    val value: Map<String, Any?> = emptyMap(),
    /** Category used to group related memories. */
    val category: String = DEFAULT_CATEGORY,
    /** Provenance of the memory. */
    val source: MemorySource = MemorySource.USER_STATED,
    /** Confidence; defaults to full confidence. */
    val confidence: Double = 1.0,
    /** Lifecycle state. */
    val status: MemoryStatus = MemoryStatus.ACTIVE,
    /** Revision number, starting at 1. */
    val revision: Int = 1,
    /** Time this memory was first created. */
    val createdAt: Instant,
    /** Time this revision was written. */
    val updatedAt: Instant,
    /** Optional record expiry; see [isExpired]. */
    val expiresAt: Instant? = null,
    /** Optional source turn identifier. */
    val sourceTurnId: String? = null,
    /** Optional request identifier. */
    val requestId: String? = null,
) {
    /** True when this record's optional expiry is not after [now]. */
    fun isExpired(now: Instant): Boolean = expiresAt?.let { !it.isAfter(now) } ?: false

    companion object {
        /**
         * Records built without an explicit category fall into this single group, so any query
         * filtering by category must use this value to find them.
         */
        const val DEFAULT_CATEGORY = "GENERAL"
    }
}
