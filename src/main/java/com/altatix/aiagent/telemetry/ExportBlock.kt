/*
 * Wraps a list of records as a suspend function that exports them to the worker's sink.
 */
package com.altatix.aiagent.telemetry

import com.altatix.aiagent.telemetry.Telemetry.SinkWorker

private class ExportBlock(
    private val worker: SinkWorker,
    private val copy: List<TelemetryRecord>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        worker.sink.export(copy)
    }
}
