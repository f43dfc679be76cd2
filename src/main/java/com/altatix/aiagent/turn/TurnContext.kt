package com.altatix.aiagent.turn

/**
 * Everything preparation knows about an in-flight turn.
 *
 * It carries the scope and key identifiers, user text, caller metadata, and active skills.
 *
 * @property agentName agent that owns the turn.
 * @property conversationId owning conversation.
 * @property turnId identifier of the current turn.
 * @property scope live scope of the turn.
 * @property userText user text for this turn.
 * @property metadata opaque caller metadata.
 * @property activeSkills skill names requested for this turn.
 */
data class TurnContext(
    val agentName: String,
    val conversationId: String,
    val turnId: String,
    val scope: AgentScope,
    val userText: String,
    val metadata: Map<String, String> = emptyMap(),
    val activeSkills: Set<String> = emptySet(),
)
