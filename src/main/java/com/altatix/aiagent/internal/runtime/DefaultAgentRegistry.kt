package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.Agent
import com.altatix.aiagent.execution.AgentRegistry
import com.altatix.aiagent.execution.AgentSteps
import com.altatix.aiagent.execution.BeginTurnOutput
import com.altatix.aiagent.execution.CompactInput
import com.altatix.aiagent.execution.CompactOutput
import com.altatix.aiagent.execution.CompleteTurnInput
import com.altatix.aiagent.execution.InferInput
import com.altatix.aiagent.execution.InferOutput
import com.altatix.aiagent.execution.ToolStepInput
import com.altatix.aiagent.execution.ToolStepOutput
import com.altatix.aiagent.execution.TurnInput
import com.altatix.aiagent.turn.TurnResult
import java.util.concurrent.ConcurrentHashMap

/**
 * The in-process registry: a `ConcurrentHashMap` of agent name → [Agent]. [get]
 * fails fast on an unknown name and [register] rejects a duplicate. [steps]
 * returns an [AgentSteps] that routes each activity to the named [Agent.steps],
 * so several agents run through a single registry each resolve to their own steps.
 */
public class DefaultAgentRegistry : AgentRegistry {
    /**
     * Names are unique keys. Lookups run without locking, so several agents can share one registry
     * across threads.
     */
    private val byName = ConcurrentHashMap<String, Agent>()

    override fun register(agent: Agent): Agent {
        // putIfAbsent is atomic, so of two concurrent registrations under one name only the first
        // is stored. The other throws IllegalArgumentException and leaves the first in place.
        require(byName.putIfAbsent(agent.name, agent) == null) {
            "An agent named '${agent.name}' is already registered"
        }
        return agent
    }

    /**
     * toSet copies the keys, so later registrations do not change a set already returned.
     */
    override val names: Set<String> get() = byName.keys.toSet()

    override fun find(name: String): Agent? = byName[name]

    override fun get(name: String): Agent =
        byName[name] ?: throw IllegalArgumentException("No agent named '$name' is registered here")

    /**
     * The agent is looked up on every call, so an unregistered name fails with
     * IllegalArgumentException from get.
     */
    override fun steps(): AgentSteps =
        object : AgentSteps {
            override suspend fun beginTurn(input: TurnInput): BeginTurnOutput =
                get(input.agentName).steps.beginTurn(input)

            override suspend fun infer(input: InferInput): InferOutput =
                get(input.agentName).steps.infer(input)

            // A batch is routed by the agent named on its first call.
            override suspend fun executeTools(
                batch: List<ToolStepInput>,
            ): List<ToolStepOutput> {
                // An empty batch has no first call to name an agent, so no lookup is made.
                if (batch.isEmpty()) return emptyList()
                return get(batch.first().agentName).steps.executeTools(batch)
            }

            override suspend fun completeTurn(
                input: CompleteTurnInput,
            ): TurnResult = get(input.agentName).steps.completeTurn(input)

            override suspend fun compact(
                input: CompactInput,
            ): CompactOutput = get(input.agentName).steps.compact(input)
        }
}
