package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.execution.CompactInput
import com.altatix.aiagent.execution.CompactOutput
import com.altatix.aiagent.internal.compaction.CompactionOutcome
import com.altatix.aiagent.internal.compaction.Compactor
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs compaction after a turn. Tracks which conversations are already being compacted
 * so a turn landing mid-summary does not start a second one.
 *
 * The compactor's usage is measured with its own [UsageMeter] and settled against the turn
 * admission, if one is configured.
 */
internal class CompactionStep(private val config: AgentConfig) {
    private val events = config.events

    /** Conversations whose compaction is in flight — so two turns landing close together do not each start one. */
    private val compacting = ConcurrentHashMap.newKeySet<String>()

    /**
     * @return whether a compaction was applied. The outcome is also reported as an event, because
     * nobody reads it off the return value when it happens in the background.
     */
    suspend fun compact(input: CompactInput): CompactOutput {
        val compactor = config.compactor ?: return CompactOutput(false, "compaction is disabled")
        // add returns false when the conversation is already marked; every path below must release
        // the marker, or that conversation can never compact again.
        if (!compacting.add(input.conversationId)) {
            return CompactOutput(false, "a summary is already being written")
        }

        val scope = config.compactionScope
        if (scope == null) {
            try {
                return compactOnce(compactor, input)
            } finally {
                compacting.remove(input.conversationId)
            }
        }

        // Runs in the configured compaction scope, so the calling turn does not wait for the summary.
        try {
            // The completion handler runs however the job ends, including cancellation before the
            // body starts, so the marker is released on every outcome.
            scope
                .launch { compactOnce(compactor, input) }
                .invokeOnCompletion { compacting.remove(input.conversationId) }
        } catch (error: Throwable) {
            // Launching failed, so the completion handler will never release the marker.
            compacting.remove(input.conversationId)
            throw error
        }
        // The caller only learns that the work was scheduled; whether a summary was applied is
        // reported through the events emitted by compactOnce.
        return CompactOutput(false, "scheduled in the background")
    }

    /**
     * Never throws for an ordinary Exception; only cancellation and Throwables that are not
     * Exceptions escape, and usage is settled before they do.
     */
    private suspend fun compactOnce(
        compactor: Compactor,
        input: CompactInput,
    ): CompactOutput {
        // A fresh meter per run, so only this compaction's model calls are charged.
        val meter = UsageMeter()
        try {
            val output =
                try {
                    // Metered so a compactor that uses its own model call has that usage settled below.
                    when (val result = withContext(meter) { compactor.compact(input.conversationId, input.headEntryId, input.lastContextTokens, input.turnId, input.turnId) }) {
                        is CompactionOutcome.Compacted -> {
                            events.emit(
                                AgentEvent.CompactionCompleted(
                                    input.conversationId,
                                    input.turnId,
                                    result.checkpoint.id,
                                    result.summarizedEntries,
                                ),
                            )
                            CompactOutput(true, result.checkpoint.id)
                        }
                        is CompactionOutcome.Skipped -> CompactOutput(false, result.reason)
                    }
                } catch (error: CancellationException) {
                    // Cancellation propagates untouched.
                    throw error
                } catch (error: Exception) {
                    // Compaction is an optimisation; a failure is logged and reported, not thrown.
                    Failures.log("Compaction after turn ${input.turnId} failed", error)
                    // A failure with no message still gets a readable reason, such as
                    // "IllegalStateException".
                    val reason = error.message ?: error.javaClass.simpleName
                    events.emit(AgentEvent.CompactionFailed(input.conversationId, input.turnId, reason))
                    CompactOutput(false, reason)
                }
            return output
        } finally {
            // Settle whatever the compactor used, whether it succeeded, skipped or failed.
            settleUsage(input, meter)
        }
    }

    /**
     * Charge the compaction model calls against the turn admission.
     *
     * Under [NonCancellable] so a cancellation does not interrupt the settlement.
     */
    private suspend fun settleUsage(
        input: CompactInput,
        meter: UsageMeter,
    ) {
        val admission = config.turnAdmission ?: return
        val usage = meter.usage
        // A compactor that made no model call reports zero tokens, so nothing is charged.
        if (usage.totalTokens == 0) return

        try {
            // Runs even when the surrounding job is being cancelled, which is when the finally
            // block above often runs.
            withContext(NonCancellable) { admission.settleUsage(input.turnId, input.conversationId, usage) }
        } catch (error: Throwable) {
            // A failed settlement is logged, not thrown, unless it is fatal.
            if (Failures.isFatal(error)) throw error
            Failures.log("Could not settle the compaction usage of turn ${input.turnId}", error)
        }
    }
}
