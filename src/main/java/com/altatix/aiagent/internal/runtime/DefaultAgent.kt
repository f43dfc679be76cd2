/*
 * Runs agent turns through a TurnExecutor, either returning the final result or streaming the
 * turn's events. Both paths build a TurnInput from the request and execute it. They then look up
 * the stored turn for the same request id. If that turn has a different agent name, user or
 * tenant, or a different request digest, the result is swapped for a REQUEST_ID_REUSED rejection.
 * Streaming subscribes to the turn's events before executing and forwards only events from a
 * matching or not-yet-stored turn.
 */
package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.Agent
import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.event.AgentEventListener
import com.altatix.aiagent.event.TurnEventStream
import com.altatix.aiagent.execution.AgentSteps
import com.altatix.aiagent.execution.TurnExecutor
import com.altatix.aiagent.execution.TurnInput
import com.altatix.aiagent.internal.TurnIds
import com.altatix.aiagent.store.TurnRecord
import com.altatix.aiagent.turn.CompletionVerdict
import com.altatix.aiagent.turn.RejectionReason
import com.altatix.aiagent.turn.TurnRequest
import com.altatix.aiagent.turn.TurnResult

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/** Default [Agent] — a thin shell over [AgentEngine] + [TurnExecutor]. */
internal class DefaultAgent(
    internal val config: AgentConfig,
    private val executor: TurnExecutor,
    internal val eventStream: TurnEventStream? = null,
) : Agent {

    override val name: String = config.name
    /**
     * A new AgentEngine is built from config, and the executor receives this same instance on
     * every run and stream call.
     */
    override val steps: AgentSteps = AgentEngine(config)

    override suspend fun run(request: TurnRequest): TurnResult {
        val input = input(request)
        // The check runs after execution, against whatever turn the store holds for this id at
        // that moment.
        return checked(input, executor.execute(input, steps))
    }

    override fun stream(request: TurnRequest): Flow<AgentEvent> =
        channelFlow {
            val input = input(request)
            val turnId = TurnIds.turn(input.conversationId, input.requestId)
            var completed = false
            // Stays null until a stored turn is found, so the lookup is retried on later events.
            var owned: Boolean? = null
            // Subscribing before execute keeps early events from being missed, and the finally
            // block closes the subscription even when execute throws.
            val sub =
                config.events.subscribe(
                    turnId,
                    object : AgentEventListener {
                        override suspend fun onEvent(event: AgentEvent) {
                            val ok =
                                owned ?: let {
                                    val turn = config.conversations.findTurn(input.conversationId, turnId)
                                    // Once a turn is found, the result of matches is cached in
                                    // owned and decides every later event; while no turn is
                                    // stored, the elvis yields true and the event is forwarded.
                                    turn?.let { matches(it, input) }.also { owned = it } ?: true
                                }
                            if (!ok) {
                                return
                            }
                            if (event is AgentEvent.TurnCompleted) {
                                completed = true
                            }
                            send(event)
                        }
                    },
                )
            try {
                val result = executor.execute(input, steps)
                val final = checked(input, result)
                // If a TurnCompleted was already forwarded and checked returned the same object,
                // nothing more is sent. If checked replaced the result with a rejection, the
                // references differ, so a second TurnCompleted carrying the rejection is sent even
                // though completed is true.
                if (!(completed && final === result)) {
                    send(
                        AgentEvent.TurnCompleted(
                            final.conversationId,
                            final.turnId,
                            final,
                        ),
                    )
                }
            } finally {
                sub.close()
            }
        }

    // Rejects the result when the stored turn for this request id belongs to another agent,
    // user or tenant, or was made from a different message.
    private suspend fun checked(input: TurnInput, result: TurnResult): TurnResult {
        val id = TurnIds.turn(input.conversationId, input.requestId)
        // With no stored turn for this id, the executor's result passes through unchanged.
        val turn = config.conversations.findTurn(input.conversationId, id) ?: return result
        return when {
            !owned(turn, input) -> {
                reused(input, id, "This request id is already in use. Use a new request id.")
            }

            // Ownership is tested first, so a turn owned by someone else is rejected with the
            // in-use message whatever its digest.
            turn.requestDigest != TurnIds.requestDigest(input) -> {
                reused(
                    input,
                    id,
                    "This request id was already used with a different message. Use a new request id.",
                )
            }

            else -> {
                result
            }
        }
    }

    private fun owned(turn: TurnRecord, input: TurnInput): Boolean =
        turn.agentName == name &&
            turn.scope.userId == input.scope.userId &&
                turn.scope.tenantId == input.scope.tenantId

    /**
     * These are exactly the conditions under which checked keeps the result, so stream filters
     * events by the same rule that run applies to results.
     */
    private fun matches(turn: TurnRecord, input: TurnInput): Boolean =
        owned(turn, input) && turn.requestDigest == TurnIds.requestDigest(input)

    /**
     * A rejected result carries zero counters and an empty final message; the reason is in
     * error and rejection.
     */
    private fun reused(input: TurnInput, id: String, message: String) =
        TurnResult(
            turnId = id,
            conversationId = input.conversationId,
            verdict = CompletionVerdict.REJECTED,
            text = "",
            iterations = 0,
            error = message,
            rejection = RejectionReason.REQUEST_ID_REUSED,
        )

    override fun toString(): String = "Agent($name)"

    /**
     * agentName comes from this agent rather than the request, and owned later compares it against
     * the stored turn's agentName.
     */
    private fun input(request: TurnRequest) =
        TurnInput(
            agentName = name,
            conversationId = request.conversationId,
            requestId = request.requestId,
            text = request.text,
            attachments = request.attachments,
            scope = request.scope,
            metadata = request.metadata,
            parentEntryId = request.parentEntryId,
            model = request.model,
            reasoningEffort = request.reasoningEffort,
        )
}
