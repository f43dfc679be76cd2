/*
 * Turns a conversation's update time and id into an opaque URL-safe paging cursor and parses it
 * back into a Position; a page pairs its summaries with an optional next cursor.
 */
package com.altatix.aiagent.store

import java.time.Instant
import java.util.Base64

public data class ConversationPage(
    val conversations: List<ConversationSummary>,
    val next: String? = null,
) {
    public data class Position(
        val updatedAt: Instant,
        val conversationId: String,
    )

    public companion object {
        public fun encode(summary: ConversationSummary): String = encode(
            Position(
                updatedAt = summary.updatedAt,
                conversationId = summary.conversationId,
            ),
        )

        // Cursor is "<epochSecond>.<nano>.<conversationId>" in URL-safe Base64 without padding.
        public fun encode(position: Position): String = Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString("${position.updatedAt.epochSecond}.${position.updatedAt.nano}.${position.conversationId}".toByteArray(Charsets.UTF_8))

        public fun decode(cursor: String): Position {
            // Malformed Base64 is rethrown with the same message as every other bad-cursor case.
            val decoded = try {
                String(Base64.getUrlDecoder().decode(cursor), Charsets.UTF_8)
            } catch (invalid: IllegalArgumentException) {
                throw IllegalArgumentException("Invalid conversation cursor", invalid)
            }

            // limit = 3 keeps dots inside the conversation id together, so "12.5.a.b" splits into
            // 12, 5 and "a.b".
            val parts = decoded.split('.', limit = 3)
            require(parts.size == 3) { "Invalid conversation cursor" }

            val epochSeconds = parts[0].toLongOrNull()
            val nanos = parts[1].toIntOrNull()
            // Out-of-range nanos are rejected rather than left for Instant.ofEpochSecond to carry
            // into the seconds.
            require(epochSeconds != null && nanos != null && nanos in 0..999_999_999) {
                "Invalid conversation cursor"
            }

            return Position(
                updatedAt = Instant.ofEpochSecond(epochSeconds, nanos.toLong()),
                conversationId = parts[2],
            )
        }
    }
}
