package com.altatix.aiagent.event

/**
 * A single Server-Sent Event, as produced by [toSse].
 *
 * @property event The SSE `event` name.
 * @property data The `data` payload; each of its lines is written as its own `data:` line.
 * @property id The optional SSE `id`.
 */
public data class SseEvent(
    val event: String,
    val data: String,
    val id: String? = null,
) {
    /** Encodes this event to the SSE wire format, ending with the blank line that dispatches it. */
    public fun encode(): String =
        buildString {
            // With no id line the client keeps its previous last event ID.
            if (id != null) append("id: ").append(id).append('\n')
            append("event: ").append(event).append('\n')
            // One data line per physical line per the SSE spec.
            data.lineSequence().forEach { append("data: ").append(it).append('\n') }
            // The blank line ends the frame; without it the client never dispatches the event.
            append('\n')
        }
}
