/*
 * Defines a per-turn source of context blocks whose failure policy defaults to omitting them; the
 * companion factory wraps a suspending lambda with an id and policy, so a contributor can be built
 * without declaring a class.
 */
package com.altatix.aiagent.prompt

import com.altatix.aiagent.turn.TurnContext

/**
 * Contributes [ContextBlock]s for a turn. The default failure policy is [FailurePolicy.OMIT].
 */
interface ContextContributor {
    val id: String

    suspend fun contribute(turn: TurnContext): List<ContextBlock>

    val onFailure: FailurePolicy
        get() = FailurePolicy.OMIT

    companion object {
        fun of(
            id: String,
            onFailure: FailurePolicy = FailurePolicy.OMIT,
            block: suspend (TurnContext) -> List<ContextBlock>,
        ): ContextContributor =
            object : ContextContributor {
                override val id = id

                override val onFailure = onFailure

                // Every call runs the captured block again with the given turn.
                override suspend fun contribute(turn: TurnContext): List<ContextBlock> = block(turn)
            }
    }
}
