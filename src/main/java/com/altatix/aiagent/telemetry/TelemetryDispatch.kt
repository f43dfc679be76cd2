package com.altatix.aiagent.telemetry

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitAll

/**
 * Awaits the per-sink dispatch [pending] list then completes the [Telemetry.Item.Flush.done]
 * deferred on [item].
 */
internal suspend fun awaitAndComplete(
    pending: List<CompletableDeferred<Unit>>,
    item: Telemetry.Item,
) {
    // If any pending dispatch fails, awaitAll throws and done is never completed; item must be a
    // Flush or the cast throws.
    pending.awaitAll()
    (item as Telemetry.Item.Flush).done.complete(Unit)
}
