package com.altatix.aiagent.suggestion

import com.altatix.aiagent.prompt.Authority
import com.altatix.aiagent.prompt.ContextBlock
import com.altatix.aiagent.turn.AgentScope
import com.altatix.aiagent.turn.TurnContext

/**
 * Grounds a starter-opened turn with the starter question the user answered.
 *
 * Returns no blocks when the turn carries no starter id, the scope has no starter key, or the starter
 * isn't found.
 *
 * @param scopeKey maps the turn's [AgentScope] to the starter scope key `find` expects. Return null when
 * that scope supports no starters.
 */
public class ConversationStartersContributor(
    private val scopeKey: (AgentScope) -> String?,
    private val starters: ConversationStarters,
) {
    public suspend operator fun invoke(turn: TurnContext): List<ContextBlock> {
        val id = turn.metadata[ConversationStarters.STARTER_METADATA] ?: return emptyList()
        // The id is read before the scope is mapped, so a turn without starter.id never calls
        // scopeKey.
        val scope = scopeKey(turn.scope) ?: return emptyList()
        val starter = starters.find(scope, id) ?: return emptyList()
        // The question is quoted as stored, so the model reads the user's message as its answer.
        return listOf(
            ContextBlock(
                "Conversation starter",
                "You opened this conversation by asking the user: \"${starter.question}\" (topic ${starter.topic}). Their message answers it.",
                "starters",
                Authority.REFERENCE,
                false,
            ),
        )
    }
}
