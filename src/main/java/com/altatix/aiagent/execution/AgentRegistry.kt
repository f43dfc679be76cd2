package com.altatix.aiagent.execution

import com.altatix.aiagent.Agent
import com.altatix.aiagent.internal.runtime.DefaultAgentRegistry

/**
 * Resolves a turn [Agent] by name and provides the [AgentSteps] for its agents.
 */
interface AgentRegistry {
    /** Every registered name. */
    val names: Set<String>

    /**
     * Registers [agent] under [Agent.name].
     */
    fun register(agent: Agent): Agent

    /** The agent registered under [name], or null when no such agent exists. */
    fun find(name: String): Agent?

    /** The agent registered under [name]; never null. */
    fun get(name: String): Agent

    /** The steps for this registry's agents. */
    fun steps(): AgentSteps

    /**
     * Each call builds a fresh registry. The vararg form delegates to the collection form.
     */
    companion object {
        /**
         * A registry with every agent in [agents] registered.
         */
        fun of(vararg agents: Agent): AgentRegistry = of(agents.toList())

        /**
         * Agents register in the collection's iteration order. An empty collection gives a
         * registry with no names.
         */
        fun of(
            agents: Collection<Agent>,
        ): AgentRegistry = DefaultAgentRegistry().apply { agents.forEach { register(it) } }
    }
}
