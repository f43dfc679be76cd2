package com.altatix.aiagent.suggestion

import com.altatix.aiagent.memory.Memory
import com.altatix.aiagent.turn.AgentScope
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * What to generate starters *for*: who's asking and at what moment.
 *
 * Beyond the scope key, a request carries the clock, the reader's zone and language, and
 * free-form `attributes`.
 */
data class StarterRequest(
    /** The partition key derived from the agent scope. */
    val scope: String,
    /** The moment the starters are requested for. */
    val now: Instant = Instant.now(),
    /** The *user's* zone. */
    val zone: ZoneId = ZoneOffset.UTC,
    /** The requested language, if any. */
    val language: String? = null,
    val attributes: Map<String, String> = emptyMap(),
) {
    /**
     * The constructor accepts any string as scope, while of derives the key from an AgentScope, so
     * callers holding a scope get the same partition key memory uses.
     */
    companion object {
        /**
         * Build a request from the scope the rest of the agent already uses.
         *
         * @throws IllegalArgumentException when the scope has no user.
         */
        fun of(
            scope: AgentScope,
            now: Instant = Instant.now(),
            zone: ZoneId = ZoneOffset.UTC,
            language: String? = null,
            attributes: Map<String, String> = emptyMap(),
        ): StarterRequest {
            // A scope without a user yields no key here, and requireNotNull turns that into an
            // IllegalArgumentException instead of building a request with no partition.
            val key = requireNotNull(Memory.scopeKey(scope)) {
                "Conversation starters need a scope with a user"
            }
            return StarterRequest(
                scope = key,
                now = now,
                zone = zone,
                language = language,
                attributes = attributes,
            )
        }
    }
}
