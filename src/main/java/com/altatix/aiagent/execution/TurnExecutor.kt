package com.altatix.aiagent.execution

import com.altatix.aiagent.internal.runtime.InProcessTurnExecutor
import com.altatix.aiagent.turn.TurnResult

/**
 * SPI that runs one turn's orchestration steps.
 */
interface TurnExecutor {

    /**
     * Execute one run/resume of the turn described by [input].
     */
    suspend fun execute(input: TurnInput, local: AgentSteps): TurnResult

    /**
     * Each inProcess() call builds a new InProcessTurnExecutor, so callers wanting one shared
     * executor must hold on to the returned instance.
     */
    companion object {

        /**
         * Default in-process executor; a new instance is returned on each call.
         */
        fun inProcess(): TurnExecutor = InProcessTurnExecutor()
    }
}
