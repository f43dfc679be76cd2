package com.altatix.aiagent.output

import java.time.Duration

/**
 * Declares typed outputs at the end of a turn.
 */
interface TurnFinisher {
    val id: String

    suspend fun finish(context: FinishContext): List<TurnOutput>

    /**
     * Each finisher may override this; otherwise fifteen seconds applies.
     */
    val timeout: Duration
        get() = Duration.ofSeconds(15)
}
