package com.altatix.aiagent.output

import com.altatix.aiagent.turn.TurnContext
import com.altatix.aiagent.turn.TurnResult

/**
 * Decides which of a turn's outputs are kept, returning the resulting list.
 */
interface OutputPolicy {
    /**
     * The returned list is the kept set; anything missing from it is dropped.
     */
    suspend fun apply(
        outputs: List<TurnOutput>,
        turn: TurnContext,
        result: TurnResult,
    ): List<TurnOutput>
}
