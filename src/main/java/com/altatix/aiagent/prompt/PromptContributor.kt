/*
 * Defines a source of prompt sections for one turn, plus factories that wrap either a fixed string
 * or a suspend lambda in an anonymous implementation.
 */
package com.altatix.aiagent.prompt

import com.altatix.aiagent.turn.TurnContext

/**
 * Contributes zero or more [PromptSection]s to a turn's final prompt.
 */
interface PromptContributor {

    val id: String
    val onFailure: FailurePolicy get() = FailurePolicy.OMIT

    suspend fun contribute(turn: TurnContext): List<PromptSection>

    companion object {
        // Wraps fixed text as one section whose id equals the contributor id; failures fall back
        // to the default OMIT policy.
        fun of(id: String, content: String, order: Int = 100): PromptContributor =
            of(id) { listOf(PromptSection(id = id, content = content, order = order)) }

        fun of(
            id: String,
            onFailure: FailurePolicy = FailurePolicy.OMIT,
            block: suspend (TurnContext) -> List<PromptSection>
        ): PromptContributor {
            return object : PromptContributor {

                override val id = id

                override val onFailure = onFailure

                override suspend fun contribute(turn: TurnContext) = block(turn)
            }
        }
    }
}
