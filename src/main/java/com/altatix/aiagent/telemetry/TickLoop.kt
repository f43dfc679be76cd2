/*
 * After each flush interval, offers a Tick to the worker's queue so that partial batches get
 * exported; the loop runs until its coroutine is cancelled.
 */
package com.altatix.aiagent.telemetry

import com.altatix.aiagent.telemetry.Telemetry.Item.Tick
import com.altatix.aiagent.telemetry.Telemetry.SinkWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class TickLoop(
    private val telemetry: Telemetry,
    private val worker: SinkWorker,
) {
    suspend fun CoroutineScope.run() {
        while (true) {
            delay(telemetry.config.flushInterval.toMillis())
            // trySend does not suspend, so a Tick that cannot be queued is dropped.
            worker.queue.trySend(Tick)
        }
    }
}
