/*
 * Takes items from the worker's queue in order, adds records to one buffer and passes that buffer
 * to worker.export; a Flush also flushes the sink and then releases its waiter.
 */
package com.altatix.aiagent.telemetry

import com.altatix.aiagent.telemetry.Telemetry.Item.Flush
import com.altatix.aiagent.telemetry.Telemetry.Item.Record
import com.altatix.aiagent.telemetry.Telemetry.Item.Tick
import com.altatix.aiagent.telemetry.Telemetry.SinkWorker
import kotlinx.coroutines.CoroutineScope

// Collects queued records into batches and exports them on size, tick or flush.
private class SinkDrainLoop(
    private val telemetry: Telemetry,
    private val worker: SinkWorker,
) {
    suspend fun CoroutineScope.run() {
        val batch = ArrayList<TelemetryRecord>(telemetry.config.batchSize)
        val iterator = worker.queue.iterator()
        // The loop ends only when the queue iterator reports no further items.
        while (iterator.hasNext()) {
            val item = iterator.next()
            when (item) {
                Tick -> if (batch.isNotEmpty()) worker.export(batch)
                is Record -> {
                    batch.add(item.record)
                    // With a batch size of 100, adding the hundredth buffered record triggers the
                    // export.
                    if (batch.size >= telemetry.config.batchSize) worker.export(batch)
                }
                is Flush -> {
                    if (batch.isNotEmpty()) worker.export(batch)
                    worker.guarded(FlushBlock(worker))
                    // This is completed only after the export and the sink flush, so the waiter
                    // resumes after both have run.
                    item.done.complete(Unit)
                }
            }
        }
    }
}
