package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.Agent
import com.altatix.aiagent.AgentBuilder
import com.altatix.aiagent.AgentSdk
import com.altatix.aiagent.conversation.Conversations
import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.event.TurnEventStream
import com.altatix.aiagent.execution.AgentRegistry
import com.altatix.aiagent.execution.AgentSteps
import com.altatix.aiagent.execution.CompleteTurnInput
import com.altatix.aiagent.store.ConversationStore
import com.altatix.aiagent.store.TurnRecord
import com.altatix.aiagent.store.TurnStatus
import com.altatix.aiagent.turn.AgentLimits
import com.altatix.aiagent.turn.AgentScope
import com.altatix.aiagent.turn.CompletionVerdict
import com.altatix.aiagent.turn.StopOutcome
import com.altatix.aiagent.turn.TurnRequest
import com.altatix.aiagent.turn.TurnResult
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow

// SDK orchestrator: holds the SDK-level defaults applied to every `agent {}`
// and wires a registry of agents. stop() locates a turn by conversation id
// and turn id across the SDK store and every agent's store.
public class DefaultAgentSdk(
    private val defaults: List<AgentBuilder.() -> Unit>,
    private val store: ConversationStore,
    private val events: TurnEventStream?,
) : AgentSdk {

    override val registry: AgentRegistry = DefaultAgentRegistry()

    // Facades are cached per (store, stale_turn_after) pair.
    private val facades = ConcurrentHashMap<Pair<ConversationStore, Duration>, Conversations>()

    // When no agent pins a store, or one of them uses the SDK store, the
    // SDK-level store wins; otherwise all pinning agents must agree on one.
    override val conversations: Conversations
        get() {
            val used = registry.names
                .mapNotNull { (registry.find(it) as? DefaultAgent)?.config?.conversations }
                .distinct()
            val chosen =
                if (used.isEmpty() || store in used) {
                    store
                } else if (used.size == 1) {
                    used.single()
                } else {
                    error(
                        "The agents of this SDK use different conversation stores: " +
                            "read each with Conversations.of(store)",
                    )
                }
            // The widest stale_turn_after among the agents on the chosen
            // store, so no agent's live turn is treated as stale.
            val staleTurnAfter = registry.names
                .mapNotNull { (registry.find(it) as? DefaultAgent)?.config }
                .filter { it.conversations == chosen }
                .maxOfOrNull { it.limits.staleTurnAfter }
                ?: Conversations.DEFAULT_STALE_TURN_AFTER
            // One facade is built per store and window pair and reused on every later read of this
            // property.
            return facades.computeIfAbsent(chosen to staleTurnAfter) {
                Conversations.of(chosen, events, staleTurnAfter)
            }
        }

    override fun agent(name: String, configure: AgentBuilder.() -> Unit): Agent {
        // An agent may replace SDK plugins; when it does, build it again with
        // those plugins skipped so their SDK defaults are not applied.
        var builder = configured(name, configure, emptySet())
        if (builder.replacedSdkPlugins.isNotEmpty()) {
            // Building a second time runs the configure lambda twice, so it must give the same
            // result on each call.
            builder = configured(name, configure, builder.replacedSdkPlugins.toSet())
        }
        return registry.register(builder.build())
    }

    private fun configured(
        name: String,
        configure: AgentBuilder.() -> Unit,
        skipPlugins: Set<String>,
    ): AgentBuilder = Agent.builder(name).apply {
        applySdkDefaults(defaults, skipPlugins)
        configure()
    }

    // Requests a stop of a running turn. A scope without a user id, or one
    // whose user or tenant differs from the turn's, gets NOT_FOUND, so a
    // foreign turn is indistinguishable from a missing one.
    override suspend fun stop(
        conversationId: String,
        turnId: String,
        scope: AgentScope,
    ): StopOutcome {
        // A turn record is never matched on a null user id, even if the stored turn also lacks
        // one.
        if (scope.userId == null) return StopOutcome.NOT_FOUND
        val (store, turn) = locate(conversationId, turnId) ?: return StopOutcome.NOT_FOUND
        if (turn.scope.userId != scope.userId || turn.scope.tenantId != scope.tenantId) {
            return StopOutcome.NOT_FOUND
        }
        // Checked only after the ownership check, so a foreign scope never learns whether a turn
        // is running.
        if (turn.status != TurnStatus.RUNNING) return StopOutcome.NOT_RUNNING

        val agent = registry.find(turn.agentName) as? DefaultAgent
        // The agent's clock is preferred so the stop timestamp and the stale check follow the same
        // time source as the agent's own turns.
        val now = agent?.config?.clock?.instant() ?: Instant.now()
        if (turn.stopRequestedAt == null) {
            // Write only on the first stop. The repeat-stop case stays
            // idempotent: the REQUESTED response reports what was requested,
            // not whether this call performed the write.
            if (!store.requestStop(conversationId, turnId, now)) {
                // A refused write is reported as NOT_RUNNING, the same as a turn that had already
                // finished.
                return StopOutcome.NOT_RUNNING
            }
            // Announce only while the turn is still running — a write that
            // lost the race to a concurrent terminal commit must not count
            // as a stop request.
            if (store.findTurn(conversationId, turnId)?.status == TurnStatus.RUNNING) {
                announce(agent, AgentEvent.TurnStopRequested(conversationId, turnId))
            }
        }

        // Recovery: if the turn is older than the agent's stale-after window,
        // force-complete it as abandoned. Safe to re-run on later calls — once
        // the turn is no longer running, finishAbandoned does nothing.
        val staleAfter = agent?.config?.limits?.staleTurnAfter
            ?: AgentLimits().staleTurnAfter
        // For example, with a 10-minute window, a turn that started 15 minutes before now is
        // finished as abandoned, while one that started 5 minutes before is only marked as
        // stop-requested.
        if (turn.startedAt.isBefore(now.minus(staleAfter))) {
            finishAbandoned(store, agent, turn, now)
        }
        return StopOutcome.REQUESTED
    }

    // Finds the turn row for a conversation_id/turn_id pair across the
    // SDK store and every agent's configured store.
    private suspend fun locate(conversationId: String, turnId: String): Pair<ConversationStore, TurnRecord>? {
        // The SDK store is searched first, so its row wins if the same ids exist in several
        // stores; distinct avoids querying a shared store twice.
        val stores = (
            listOf(store) +
                registry.names.mapNotNull {
                    (registry.find(it) as? DefaultAgent)?.config?.conversations
                }
        ).distinct()
        for (candidate in stores) {
            candidate.findTurn(conversationId, turnId)?.let { return candidate to it }
        }
        return null
    }

    // Completes an abandoned turn as STOPPED_EARLY: through the agent's
    // steps when the agent is registered, otherwise by committing a
    // synthesized result directly and announcing the completion.
    private suspend fun finishAbandoned(
        store: ConversationStore,
        agent: DefaultAgent?,
        seen: TurnRecord,
        now: Instant,
    ) {
        // Re-read the turn: only a turn still RUNNING with the same start
        // as the one seen is finished.
        val turn = store.findTurn(seen.conversationId, seen.turnId) ?: return
        // A different startedAt means the row now holds another run than the one judged stale, so
        // that run is left alone.
        if (turn.status != TurnStatus.RUNNING || turn.startedAt != seen.startedAt) return
        // Keep the user entry id only if that entry exists.
        val userEntryId = turn.userEntryId.takeIf {
            store.entry(turn.conversationId, it) != null
        }
        val stoppedText = agent?.config?.stoppedText ?: "Stopped by user."
        if (agent != null) {
            // The agent's own completion path is used, so its commit and its events follow the
            // same rules as a normal turn end.
            agent.steps.completeTurn(
                CompleteTurnInput(
                    agentName = turn.agentName,
                    conversationId = turn.conversationId,
                    turnId = turn.turnId,
                    verdict = CompletionVerdict.STOPPED_EARLY,
                    text = stoppedText,
                    finalEntryId = userEntryId,
                ),
            )
            return
        }
        val result = TurnResult(
            turnId = turn.turnId,
            conversationId = turn.conversationId,
            verdict = CompletionVerdict.STOPPED_EARLY,
            text = stoppedText,
            finalEntryId = userEntryId,
        )
        if (!store.completeTurn(
                turn.conversationId,
                turn.turnId,
                TurnStatus.COMPLETED,
                result,
                userEntryId,
                turn.activeSkills.toSet(),
                now,
            )
        ) {
            // A false result means another commit finished the turn first, so no completion is
            // announced.
            return
        }
        announce(
            null,
            AgentEvent.TurnCompleted(
                conversationId = turn.conversationId,
                turnId = turn.turnId,
                result = result,
                agentName = turn.agentName,
                scope = turn.scope,
                startedAt = turn.startedAt,
                metadata = turn.metadata,
            ),
        )
    }

    // Announces through the agent's event bus when an agent is known;
    // otherwise appends to the SDK's own stream, best-effort.
    private suspend fun announce(agent: DefaultAgent?, event: AgentEvent) {
        if (agent != null) {
            // On this path, failures from the agent's event bus propagate to the caller; only the
            // SDK stream path below is best-effort.
            agent.config.events.emit(event)
            return
        }
        try {
            events?.append(event)
        } catch (e: CancellationException) {
            // Coroutine cancellation arrives as this exception type, so it is rethrown rather than
            // logged; otherwise a cancelled caller would carry on as if the append had merely
            // failed.
            throw e
        } catch (e: Exception) {
            Failures.log("Could not record ${event.javaClass.simpleName} for turn ${event.turnId}", e)
        }
    }

    override fun get(name: String): Agent = registry.get(name)
    override suspend fun run(agentName: String, request: TurnRequest): TurnResult = registry.get(agentName).run(request)

    override fun stream(agentName: String, request: TurnRequest): Flow<AgentEvent> = registry.get(agentName).stream(request)

    override fun steps(): AgentSteps = registry.steps()

    /**
     * Names are sorted so the text does not depend on registration order.
     */
    override fun toString(): String = "AgentSdk(agents=${registry.names.sorted()})"
}
