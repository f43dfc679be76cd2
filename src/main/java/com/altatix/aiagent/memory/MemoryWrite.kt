/*
 * Carries the input for saving one memory and rejects invalid values when constructed.
 */
package com.altatix.aiagent.memory

import java.time.Instant

data class MemoryWrite(
    val text: String,
    val key: String? = null,
    val value: Map<String, Any?> = emptyMap(),
    val category: String = MemoryRecord.DEFAULT_CATEGORY,
    val source: MemorySource = MemorySource.USER_STATED,
    val confidence: Double = 1.0,
    val expiresAt: Instant? = null,
    val sourceTurnId: String? = null,
    val requestId: String? = null,
) {
    /**
     * Each require throws IllegalArgumentException, so an invalid write never exists: confidence
     * 1.2 or a 201-character requestId fails, while a null requestId passes.
     */
    init {
        require(text.isNotBlank()) { "A memory needs text" }
        require(confidence in 0.0..1.0) { "confidence must be between 0.0 and 1.0" }
        require(requestId == null || requestId.length <= 200) { "requestId is longer than 200 characters" }
    }
}
