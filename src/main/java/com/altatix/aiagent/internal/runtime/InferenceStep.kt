package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import org.slf4j.LoggerFactory

private val LOGGER = LoggerFactory.getLogger(InferenceStep::class.java)

internal class InferenceStep(
    private val events: AgentEvents,
) {
    /**
     * Runs the actual streaming model call. A drain coroutine (a child of this call's
     * scope) consumes deltas from a channel and maps them to [AgentEvent.TextDelta]; the
     * callback side only does a non-blocking trySend, so the provider never blocks on
     * event emission. On completion or failure the channel is closed and the drain is
     * awaited, so every delta has been emitted before this returns or throws.
     */
    internal suspend fun generate(
        client: ModelClient,
        request: ModelRequest,
        conversationId: String,
        turnId: String,
        iteration: Int,
    ): ModelResponse =
        coroutineScope {
            // UNLIMITED capacity means trySend never fails for lack of room, so the provider
            // callback never drops a delta before the channel is closed.
            val deltas = Channel<String>(Channel.UNLIMITED)
            val pump =
                launch {
                    for (delta in deltas) {
                        events.emit(AgentEvent.TextDelta(conversationId, turnId, iteration, delta))
                    }
                }
            try {
                client.generate(request) { delta -> deltas.trySend(delta) }
            } finally {
                // Closing ends the for loop once the buffer is drained, and joining waits for
                // that, so every delta is emitted before this returns or rethrows.
                deltas.close()
                pump.join()
            }
        }
}
