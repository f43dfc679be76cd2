/*
 * Closes the given SinkWorker's sink when run as an extension inside a coroutine scope.
 */
package com.altatix.aiagent.telemetry

import com.altatix.aiagent.telemetry.Telemetry.SinkWorker
import kotlinx.coroutines.CoroutineScope

private class CloseBlock(
    private val worker: SinkWorker,
) {
    suspend fun CoroutineScope.run() {
        worker.sink.close()
    }
}
