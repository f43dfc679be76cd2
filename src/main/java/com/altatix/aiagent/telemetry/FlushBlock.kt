/*
 * Flushes the worker's sink when invoked; SinkDrainLoop runs it through worker.guarded on each
 * Flush.
 */
package com.altatix.aiagent.telemetry

import com.altatix.aiagent.telemetry.Telemetry.SinkWorker

internal class FlushBlock(
    private val worker: SinkWorker,
) : suspend () -> Unit {
    override suspend fun invoke() {
        worker.sink.flush()
    }
}
