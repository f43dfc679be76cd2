package com.altatix.aiagent

import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.execution.AgentSteps
import com.altatix.aiagent.turn.TurnRequest
import com.altatix.aiagent.turn.TurnResult
import kotlinx.coroutines.flow.Flow

/**
 * Public entry point for aiagent.
 *
 * Build with [builder] from the `aiagent` package.
 */
interface Agent {
    /** Name of this agent. */
    val name: String

    /** Read-only view of the agent's steps. */
    val steps: AgentSteps

    /** Run one user turn. */
    suspend fun run(request: TurnRequest): TurnResult

    /** Stream [AgentEvent]s for one user turn. */
    fun stream(request: TurnRequest): Flow<AgentEvent>

    /**
     * Each call creates a new AgentBuilder, so callers write Agent.builder(name) and separate
     * builds never share builder state.
     */
    companion object {
        /** Start composing an [Agent]. */
        fun builder(name: String): AgentBuilder = AgentBuilder(name)
    }
}
