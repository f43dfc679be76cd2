package com.altatix.aiagent.event

import com.altatix.aiagent.internal.event.AgentEventSse
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * Wire form for [AgentEvent].
 *
 * The envelope is `{ "type": "<snake_name>", "event": { ... fields ... } }`, where `type` is the SSE event name (see
 * [AgentEventSse]) so [decode] maps back to the exact sealed subclass. The event body is serialized by Jackson.
 */
public object AgentEventCodec {
    /**
     * Dates go out as ISO-8601 strings rather than numeric timestamps; JavaTimeModule is needed to
     * handle java.time fields at all.
     */
    private val mapper: ObjectMapper =
        jacksonObjectMapper()
            .registerModule(JavaTimeModule())
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
            // Tolerate unknown fields so an older reader keeps working.
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    /**
     * Only direct sealed subclasses are listed, each keyed by its snake_case wire name, so decode
     * resolves exactly those names.
     */
    private val types: Map<String, Class<out AgentEvent>> =
        AgentEvent::class
            .sealedSubclasses
            .associate { AgentEventSse.name(it.simpleName.orEmpty()) to it.java }

    /** The wire name for [event] (its `type`). */
    public fun name(event: AgentEvent): String = AgentEventSse.name(event)

    /** Encodes [event] as `{ "type": "<snake_name>", "event": { ... } }`. */
    public fun encode(event: AgentEvent): String {
        val envelope =
            mapper.createObjectNode().apply {
                put("type", name(event))
                // The body holds only the event's own fields; the type name lives in the envelope.
                set<JsonNode>("event", mapper.valueToTree<JsonNode>(event))
            }
        return mapper.writeValueAsString(envelope)
    }

    /**
     * Decodes [json] produced by [encode] back to its concrete [AgentEvent]. Returns `null` for an unknown `type`
     * rather than throwing.
     */
    public fun decode(json: String): AgentEvent? {
        // Malformed JSON still throws here; only an unknown type yields null.
        val envelope = mapper.readTree(json)
        val type = types[envelope.path("type").asText()] ?: return null
        return mapper.treeToValue(envelope.path("event"), type)
    }
}
