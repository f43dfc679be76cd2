/*
 * Wraps a model client so that each generate call emits a start event, then either a failure event
 * with the error rethrown, or a completion event carrying usage and latency. A cancelled call gets
 * neither. One instance is bound to a single conversation, turn, scope and route, and its counter
 * numbers the calls made through it. Request content is attached only when capture includes FULL,
 * and response content only when it includes IO.
 */
package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ModelStreamListener
import com.altatix.aiagent.telemetry.ContentCapture
import com.altatix.aiagent.turn.AgentScope

import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.currentCoroutineContext

/**
 * Decorator that surfaces every [ModelClient.generate] call as structured events:
 * a [AgentEvent.ModelCallStarted] before the upstream request and a terminal
 * [AgentEvent.ModelCallCompleted] (with usage + timing) or [AgentEvent.ModelCallFailed]
 * after; a cancelled call gets no terminal event.
 */
internal class ObservedModelClient(
    internal val delegate: ModelClient,
    private val events: AgentEvents,
    private val capture: ContentCapture,
    private val agentName: String,
    private val conversationId: String,
    private val turnId: String,
    private val scope: AgentScope,
    private val route: String,
) : ModelClient {
    /**
     * Shared by concurrent calls on this wrapper; the atomic increment keeps call numbers
     * distinct.
     */
    private val sequence = AtomicInteger()

    /**
     * Both capabilities are read through from the delegate, so routing sees the wrapped client's
     * model and deferred-tool support.
     */
    override val modelId: String? get() = delegate.modelId

    override val supportsDeferredTools: Boolean get() = delegate.supportsDeferredTools

    override suspend fun generate(
        request: ModelRequest,
        stream: ModelStreamListener?,
    ): ModelResponse {
        val purpose = request.purpose
        val callNumber = sequence.incrementAndGet()
        // Example: the third call with purpose MAIN gives "MAIN-3-" plus the first 8 characters of
        // a random UUID. The UUID part keeps ids apart across wrappers whose counters each start
        // at 1.
        val callId = "$purpose-$callNumber-${UUID.randomUUID().toString().take(8)}"
        val full = capture.includes(ContentCapture.FULL)
        events.emit(
            AgentEvent.ModelCallStarted(
                conversationId = conversationId,
                turnId = turnId,
                iteration = 0, // the wrapper does not know the step
                route = route,
                surfaceRevision = "",
                toolCount = request.tools.size,
                purpose = request.purpose,
                callId = callId,
                system = if (full) request.system else null,
                messages = if (full) request.messages else null,
            ),
        )
        // The clock starts after the start event is emitted, so latency covers only the delegate
        // call.
        val startNs = System.nanoTime()
        val response =
            try {
                delegate.generate(request, stream)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val durationMs = (System.nanoTime() - startNs) / 1_000_000
                events.emit(
                    AgentEvent.ModelCallFailed(
                        conversationId = conversationId,
                        turnId = turnId,
                        iteration = 0,
                        route = route,
                        requestedModel = delegate.modelId,
                        latencyMs = durationMs,
                        error = e.message ?: e.javaClass.simpleName,
                        purpose = request.purpose,
                        callId = callId,
                        agentName = agentName,
                        scope = scope,
                    ),
                )
                throw e
            }
        // Usage is added only when a meter is present in the calling coroutine's context, and only
        // for successful calls.
        val meter = currentCoroutineContext()[UsageMeter.Key]
        meter?.add(response.usage)
        // Integer division truncates, e.g. 1_999_999 ns gives 1 ms.
        val durationMs = (System.nanoTime() - startNs) / 1_000_000
        events.emit(
            AgentEvent.ModelCallCompleted(
                conversationId = conversationId,
                turnId = turnId,
                iteration = 0,
                route = route,
                requestedModel = delegate.modelId,
                effectiveModel = response.modelId,
                fallbackReason = response.fallbackReason,
                usage = response.usage,
                finishReason = response.finishReason,
                latencyMs = durationMs,
                toolCallCount = response.message.toolCalls.size,
                promptBreakdown = emptyMap(),
                purpose = request.purpose,
                callId = callId,
                agentName = agentName,
                scope = scope,
                output = if (capture.includes(ContentCapture.IO)) response.message else null,
            ),
        )
        return response
    }
}
