package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.execution.AgentOrchestrator
import com.altatix.aiagent.execution.AgentSteps
import com.altatix.aiagent.execution.TurnExecutor
import com.altatix.aiagent.execution.TurnInput
import com.altatix.aiagent.internal.TurnIds
import com.altatix.aiagent.turn.TurnResult
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * The default single-process [TurnExecutor].
 *
 * Turns are single-flight per [TurnIds.turn], and a join is valid only for the
 * SAME request fingerprint. Two different requests that collide on a turn id each
 * execute alone rather than being handed someone else's result. A failed owner
 * exposes the cause to compatible joiners.
 */
public class InProcessTurnExecutor : TurnExecutor {
    private class Run(
        val request: String,
        val result: CompletableDeferred<TurnResult>,
    )

    private val inFlight = ConcurrentHashMap<String, Run>()

    override suspend fun execute(
        input: TurnInput,
        local: AgentSteps,
    ): TurnResult {
        val turnId = TurnIds.turn(input.conversationId, input.requestId)
        /**
         * The user and tenant are part of the fingerprint, so the same request from another user
         * or tenant never joins this run.
         */
        val request = TurnIds.requestDigest(input) + "|" + input.scope.userId + "|" + input.scope.tenantId
        val mine = Run(request, CompletableDeferred())
        /**
         * putIfAbsent is atomic, so exactly one caller owns a given turn id at a time.
         */
        val running = inFlight.putIfAbsent(turnId, mine)
        if (running != null) {
            if (running.request != request) {
                // A colliding but different request runs alone and is never stored in inFlight, so
                // its result is never shared.
                return run(local, input)
            }
            try {
                return running.result.await()
            } catch (e: CancellationException) {
                // The owner was cancelled: try again unless this caller is cancelled too.
                currentCoroutineContext().ensureActive()
                // This re-enters from the top, so the caller may become the new owner.
                return execute(input, local)
            }
        }
        return try {
            run(local, input).also {
                mine.result.complete(it)
                // The two-argument remove drops only this caller's entry, never a newer owner's.
                inFlight.remove(turnId, mine)
            }
        } catch (t: Throwable) {
            // Joiners awaiting this run see the same failure, apart from cancellation, which they
            // retry.
            mine.result.completeExceptionally(t)
            inFlight.remove(turnId, mine)
            throw t
        }
    }

    private suspend fun run(
        local: AgentSteps,
        input: TurnInput,
    ): TurnResult = AgentOrchestrator.run(local, input.copy(resumeRunning = false))
}
