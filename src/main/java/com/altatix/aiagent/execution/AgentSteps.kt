package com.altatix.aiagent.execution

import com.altatix.aiagent.turn.TurnResult

/** One deployment's set of turn steps. */
interface AgentSteps {
    /** Begins a turn. */
    suspend fun beginTurn(input: TurnInput): BeginTurnOutput

    /**
     * One model call for the given input.
     */
    suspend fun infer(input: InferInput): InferOutput

    /** Executes a batch of tool intents. */
    suspend fun executeTools(batch: List<ToolStepInput>): List<ToolStepOutput>

    /**
     * Compacts the transcript for the given input.
     */
    suspend fun compact(input: CompactInput): CompactOutput

    /**
     * Completes the turn and returns its result.
     */
    suspend fun completeTurn(input: CompleteTurnInput): TurnResult
}
