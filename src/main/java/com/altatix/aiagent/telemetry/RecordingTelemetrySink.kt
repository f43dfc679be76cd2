package com.altatix.aiagent.telemetry

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A sink that captures every exported [TelemetryRecord] into a list, for tests and local inspection. It never forwards
 * records anywhere.
 */
class RecordingTelemetrySink(
    override val name: String = "recording",
) : TelemetrySink {
    /**
     * Export and reads may run concurrently without locks. addAll copies once, so each batch
     * appears all at once.
     */
    private val received = CopyOnWriteArrayList<TelemetryRecord>()

    /** Snapshot of every record captured so far, in export order. */
    val records: List<TelemetryRecord> get() = received.toList()

    /** Records of a specific type, for example: sink.of<GenerationSpan>(). */
    inline fun <reified T : TelemetryRecord> of(): List<T> = records.filterIsInstance<T>()

    /**
     * Batches are appended in arrival order, and nothing is ever dropped until clear().
     */
    override suspend fun export(batch: List<TelemetryRecord>) {
        received.addAll(batch)
    }

    /** Discard captured records; useful between test cases. */
    fun clear() = received.clear()
}
