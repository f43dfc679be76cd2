package com.altatix.aiagent.telemetry

import java.time.Instant

/**
 * Base sealed type for telemetry records:
 *
 * - [TurnSpan], [GenerationSpan], [ToolSpan] — duration-bearing units
 * - [TelemetryEvent] — point-in-time facts
 *
 * Every record carries a common set of correlation IDs so records can be grouped by trace /
 * conversation / turn / agent.
 */
public sealed interface TelemetryRecord {
    /**
     * These IDs are plain strings; nothing here checks their format or uniqueness.
     */
    public val traceId: String
    public val spanId: String

    /** Parent [spanId], or `null` if there is none. */
    public val parentSpanId: String?

    public val conversationId: String
    public val turnId: String
    public val agentName: String
    /**
     * Events return this same instant from endTime, so their duration is zero.
     */
    public val startTime: Instant

    /** Equal to [startTime] for events. */
    public val endTime: Instant

    /**
     * Free-form metadata attributes. Content-level keys use the `metadata.` prefix.
     */
    public val attributes: Map<String, String>

    /**
     * Returns a copy with [extra] merged into [attributes]. Keeps records immutable.
     */
    public fun withAttributes(extra: Map<String, String>): TelemetryRecord

    /**
     * Returns a copy with [transform] applied to every text-carrying field on this record.
     */
    public fun mapContent(transform: (String) -> String): TelemetryRecord
}
