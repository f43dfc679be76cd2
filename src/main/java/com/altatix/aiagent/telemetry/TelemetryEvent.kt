package com.altatix.aiagent.telemetry

import java.time.Instant

/**
 * A point-in-time event record.
 *
 * [data] is the content-string map for this event.
 *
 * Event records have no duration — [startTime] and [endTime] are always equal.
 */
public data class TelemetryEvent(
    override val traceId: String,
    override val spanId: String,
    override val parentSpanId: String?,
    override val conversationId: String,
    override val turnId: String,
    override val agentName: String,
    override val startTime: Instant,
    public val name: String,
    public val level: TelemetryLevel,
    public val data: Map<String, String> = emptyMap(),
    override val attributes: Map<String, String> = emptyMap(),
) : TelemetryRecord {
    /**
     * Computed rather than stored, so copy() can never make endTime differ from startTime.
     */
    override val endTime: Instant get() = startTime

    /**
     * On duplicate keys, values from extra win, since map plus keeps the right-hand entry.
     */
    override fun withAttributes(extra: Map<String, String>): TelemetryEvent =
        copy(attributes = attributes + extra)

    // The data values and the `metadata.` attributes are content; name, level and ids stay as they are.
    override fun mapContent(transform: (String) -> String): TelemetryEvent =
        copy(data = data.mapValues { transform(it.value) }, attributes = mapMetadata(attributes, transform))
}
