package com.altatix.aiagent.telemetry

/**
 * Receives batches of [TelemetryRecord]s.
 */
public interface TelemetrySink {
    public val name: String

    /** Exports a [batch] of records. */
    public suspend fun export(batch: List<TelemetryRecord>)

    /** Flushes any buffered records. Does nothing by default. */
    public suspend fun flush() {}

    /**
     * Closes the sink. Override to release resources (e.g. a custom HTTP client).
     */
    public suspend fun close() {}

    public companion object {
        /**
         * Convenience factory to create a sink from a lambda.
         *
         * ```kotlin
         * val sink = TelemetrySink.of("debug") { records -> records.forEach { println(it) } }
         * ```
         */
        public inline fun of(
            name: String,
            crossinline export: suspend (List<TelemetryRecord>) -> Unit,
        ): TelemetrySink = object : TelemetrySink {
            override val name: String = name
            // The local export lambda takes priority over this member, so batch goes to the
            // lambda; flush and close keep their no-op defaults.
            override suspend fun export(batch: List<TelemetryRecord>) = export(batch)
        }
    }
}
