/*
 * Turns agent events into server-sent events. encode names each event after its class, serializes
 * a client-safe copy to JSON and attaches an optional id. forClient anonymizes scope and drops
 * prompts, metadata and failure details for the listed event types, and passes every other type
 * through unchanged.
 */
package com.altatix.aiagent.internal.event

import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.event.SseEvent
import com.altatix.aiagent.turn.AgentScope
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import java.util.Locale

internal object AgentEventSse {
    /**
     * An anonymous class has no simple name, which yields an empty event name.
     */
    fun name(event: AgentEvent): String =
        name(event::class.simpleName.orEmpty())

    // Splits the class name at each lower-case or digit to upper-case boundary,
    // e.g. "TurnStarted" becomes "turn_started".
    fun name(simpleName: String): String =
        simpleName.replace(NAME_BOUNDARY, "$1_$2").lowercase(Locale.ROOT)

    /**
     * Serializes the redacted copy, never the raw event, so stripped fields stay out of the
     * payload.
     */
    fun json(event: AgentEvent): String = MAPPER.writeValueAsString(forClient(event))

    /**
     * Returns the form of [event] sent to clients: the scope becomes [AgentScope.ANONYMOUS],
     * internal details are cleared, and failure messages are replaced by fixed text.
     */
    fun forClient(event: AgentEvent): AgentEvent = when (event) {
        is AgentEvent.TurnStarted -> event.copy(
            scope = AgentScope.ANONYMOUS,
            userText = null,
            metadata = emptyMap(),
        )
        is AgentEvent.ModelCallStarted -> event.copy(system = null, messages = null)
        is AgentEvent.ModelCallCompleted -> event.copy(
            scope = AgentScope.ANONYMOUS,
            requestedModel = null,
        )
        is AgentEvent.ModelCallFailed -> event.copy(
            error = MODEL_CALL_FAILED,
            scope = AgentScope.ANONYMOUS,
        )
        is AgentEvent.CompactionFailed -> event.copy(reason = COMPACTION_FAILED)
        is AgentEvent.ToolCallCompleted -> event.copy(
            scope = AgentScope.ANONYMOUS,
        )
        is AgentEvent.TurnCompleted -> event.copy(
            scope = AgentScope.ANONYMOUS,
            metadata = emptyMap(),
        )
        else -> event
    }

    /**
     * The name comes from the raw event, and forClient's copy calls keep its class, so name and
     * data describe the same type.
     */
    fun encode(event: AgentEvent, id: String? = null): SseEvent =
        SseEvent(event = name(event), data = json(event), id = id)

    /**
     * JavaTimeModule with timestamps disabled writes java.time values as ISO-8601 strings.
     */
    private val MAPPER: ObjectMapper = ObjectMapper()
        .registerModule(JavaTimeModule())
        .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    /**
     * An all-capital prefix gets no underscore, so "SSEEvent" becomes "sseevent".
     */
    private val NAME_BOUNDARY = Regex("([a-z0-9])([A-Z])")

    // Fixed texts that replace failure details in client events.
    const val MODEL_CALL_FAILED = "The model call failed."
    const val COMPACTION_FAILED =
        "The conversation could not be summarized; it continues from its full history."
}
