package com.altatix.aiagent.turn

import com.altatix.aiagent.prompt.FailurePolicy

/**
 * Custom per-turn context contributor.
 *
 * Use a [TurnEnricher] for retrieval, environment facts, or application-specific context for a turn.
 */
public interface TurnEnricher {

    /**
     * Stable id of the enricher.
     */
    public val id: String

    /**
     * Failure isolation policy. DEFAULT OMIT. Empty output is normal when an enricher has no context for a turn. Use FAIL_THE_TURN only when a missing/failed fact makes the turn unsafe.
     */
    public val onFailure: FailurePolicy
        get() = FailurePolicy.OMIT

    /**
     * Return labeled context for this turn, or empty when not needed.
     *
     * @param turn in-flight turn context, including the live AgentScope.
     * @return labeled context entries for this turn.
     */
    public suspend fun enrich(turn: TurnContext): Map<String, String>

    /**
     * Factory for enrichers that need no class of their own; the returned object keeps the given
     * id and policy fixed.
     */
    public companion object {
        /**
         * Lambda enricher with a stable [id] and optional [onFailure].
         */
        public fun of(
            id: String,
            onFailure: FailurePolicy = FailurePolicy.OMIT,
            block: suspend (TurnContext) -> Map<String, String>,
        ): TurnEnricher = object : TurnEnricher {
            override val id: String = id
            // Stored here so a caller-supplied policy replaces the interface's default of OMIT.
            override val onFailure: FailurePolicy = onFailure
            // Runs the block on every call with nothing cached between turns; exceptions from the
            // block propagate as thrown.
            override suspend fun enrich(turn: TurnContext) = block(turn)
        }
    }
}
