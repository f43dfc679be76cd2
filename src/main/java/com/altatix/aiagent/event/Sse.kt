package com.altatix.aiagent.event

import com.altatix.aiagent.internal.event.AgentEventSse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Projects this event stream to Server-Sent Events for a streaming HTTP endpoint.
 *
 * Each value becomes an [SseEvent] carrying the event name (the `event` field) and a JSON `data` payload.
 */
public fun Flow<AgentEvent>.toSse(): Flow<SseEvent> =
    flow {
        // A 1-based sequence number, counted per collection, is the SSE `id`.
        var sequence = 0
        // The counter lives inside the flow block, so every new collector restarts at 1, and the
        // prefix increment makes the first id "1". These ids therefore differ between collections,
        // unlike the offset-based ids used for StreamedEvent.
        collect { event -> emit(AgentEventSse.encode(event, id = (++sequence).toString())) }
    }

/** Encodes this event as a single [SseEvent], for servers that write the stream themselves. */
public fun AgentEvent.toSseEvent(id: String? = null): SseEvent = AgentEventSse.encode(this, id)

/**
 * Encodes a [StreamedEvent] as an [SseEvent] whose `id` is its [StreamedEvent.offset]. Event names and payloads are
 * the same as for [toSse].
 */
public fun StreamedEvent.toSse(): SseEvent = AgentEventSse.encode(event, id = offset.toString())

/** Streams [StreamedEvent]s as offset-stamped SSE. */
@JvmName("streamedToSse")
public fun Flow<StreamedEvent>.toSse(): Flow<SseEvent> = map { it.toSse() }

/**
 * Projects this event stream to SSE as raw `text/event-stream` strings, one per event, for servers that write the
 * response body themselves.
 *
 * Each frame carries a sequential `id` (the 1-based event number in the stream).
 */
public fun Flow<AgentEvent>.toSseText(): Flow<String> = toSse().map { it.encode() }
