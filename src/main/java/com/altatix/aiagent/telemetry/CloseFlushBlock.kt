/*
 * Posts a Flush item carrying a fresh deferred to the telemetry inbox, then suspends until
 * something completes that deferred.
 */
package com.altatix.aiagent.telemetry

import com.altatix.aiagent.telemetry.Telemetry.Item.Flush
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

private class CloseFlushBlock(
    private val telemetry: Telemetry,
) {
    suspend fun CoroutineScope.run() {
        val done = CompletableDeferred<Unit>()
        telemetry.inbox.send(Flush(done))
        done.await()
    }
}
