package com.altatix.aiagent.telemetry

/**
 * Per-record transform applied to a [TelemetryRecord]; may return null.
 */
public fun interface TelemetryProcessor {
    /**
     * May return the same record, a changed copy, or null.
     */
    public suspend fun process(record: TelemetryRecord): TelemetryRecord?
}
