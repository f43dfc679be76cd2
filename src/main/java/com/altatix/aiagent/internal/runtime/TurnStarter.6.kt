package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.execution.BeginStatus
import com.altatix.aiagent.execution.BeginTurnOutput
import com.altatix.aiagent.execution.TurnInput
import com.altatix.aiagent.store.ConversationStore
import com.altatix.aiagent.store.TurnRecord
import com.altatix.aiagent.store.TurnStatus
import com.altatix.aiagent.turn.RejectionReason
import com.altatix.aiagent.turn.TurnContext
import com.altatix.aiagent.turn.TurnEnricher
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException

internal class TurnStarter(
    private val config: AgentConfig,
    private val store: ConversationStore,
) {
    /** Re-run an existing turn: take over a stale one, or show its completed outcome. */
    private suspend fun takeOver(turn: TurnRecord, input: TurnInput, now: Instant): BeginTurnOutput {
        // A turn counts as stale only when it started before this cutoff. Newer turns are treated
        // as still running and are rejected.
        val staleBefore = now.minus(config.limits.staleTurnAfter)
        if (turn.startedAt.isBefore(staleBefore)) {
            // The cutoff goes to the store with the reclaim, so the staleness check and the
            // takeover happen in one step. A null result means this caller did not take the turn.
            val taken = store.reclaimTurn(turn.conversationId, turn.turnId, staleBefore, now)
            if (taken != null) {
                appendUserEntry(taken, input)
                announceStart(taken, input)
                return started(taken)
            }
            // reclaim failed (it finished or moved on); show the current state instead
            val current = store.findTurn(turn.conversationId, turn.turnId)
            // A missing or still-running turn gives the same rejection as a fresh one.
            return if (current == null || current.status == TurnStatus.RUNNING) {
                rejected(turn.turnId, "This request is already being processed.", RejectionReason.ALREADY_RUNNING)
            } else {
                completed(current)
            }
        }
        return rejected(turn.turnId, "This request is already being processed.", RejectionReason.ALREADY_RUNNING)
    }

    /**
     * A finished turn with no stored result is reported with the abandoned result.
     */
    private fun completed(turn: TurnRecord): BeginTurnOutput = BeginTurnOutput(
        status = BeginStatus.COMPLETED,
        turnId = turn.turnId,
        result = turn.result ?: abandonedResult(turn.conversationId, turn.turnId),
    )

    private fun started(turn: TurnRecord): BeginTurnOutput = BeginTurnOutput(
        status = BeginStatus.STARTED,
        turnId = turn.turnId,
        userEntryId = turn.userEntryId,
        activeSkills = turn.activeSkills,
        tainted = turn.tainted,
        maxIterations = config.limits.maxIterations,
        maxToolCalls = config.limits.maxToolCalls,
        remindAt = config.limits.repeat.remindAt.sorted(),
        stopAt = config.limits.repeat.stopAt,
        compactionEnabled = config.compactor != null,
        maxUnlocked = config.toolSearch?.maxUnlocked ?: 0,
    )

    /** True when [turn] belongs to the same agent, user, and tenant as the caller. */
    private fun sameOwner(turn: TurnRecord, input: TurnInput): Boolean =
        turn.agentName == config.name &&
            turn.scope.userId == input.scope.userId &&
            turn.scope.tenantId == input.scope.tenantId

    private fun rejected(turnId: String, reason: String, rejection: RejectionReason): BeginTurnOutput =
        BeginTurnOutput(
            status = BeginStatus.REJECTED,
            turnId = turnId,
            error = reason,
            rejectionReason = rejection,
        )

    /**
     * Run the configured [com.altatix.aiagent.turn.TurnEnricher]s in order,
     * merging their metadata on top of the caller-provided turn metadata. An enricher's failure follows its own
     * [TurnEnricher.onFailure] and the final map is a fresh, immutable one.
     */
    private suspend fun enrich(turn: TurnContext): Map<String, String> {
        if (config.enrichers.isEmpty()) return turn.metadata
        val merged = LinkedHashMap<String, String>(turn.metadata)
        for (enricher in config.enrichers) {
            // Each enricher sees a copy of the metadata merged so far, and its keys overwrite
            // earlier ones. A null result adds nothing.
            optional(enricher.onFailure, what = "turn enricher '${enricher.id}'") { enricher.enrich(turn, merged.toMap()) }
                ?.let(merged::putAll)
        }
        return merged.toMap()
    }

    /**
     * Sorted names of the tools that at least one [com.altatix.aiagent.tool.ToolVisibility] stage hides for this turn.
     * A stage that fails counts as hiding the tool.
     */
    private suspend fun hiddenTools(turn: TurnContext): List<String> {
        if (config.toolVisibility.isEmpty()) return emptyList()
        return config.tools.all
            .filterNot { tool ->
                config.toolVisibility.all { stage ->
                    try {
                        stage.visible(tool.spec, turn)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        false
                    }
                }
            }
            .map { it.spec.name }
            .sorted()
    }

}
