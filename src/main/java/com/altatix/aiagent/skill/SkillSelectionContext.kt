/*
 * Bundles one turn's agent, conversation, scope and user text with the previously active names and
 * the skill catalog.
 */
package com.altatix.aiagent.skill

import com.altatix.aiagent.turn.AgentScope

/**
 * Metadata defaults to an empty map when omitted.
 */
public data class SkillSelectionContext(
    val agentName: String,
    val conversationId: String,
    val scope: AgentScope,
    val userText: String,
    val previouslyActive: Set<String>,
    val catalog: List<SkillDefinition>,
    val metadata: Map<String, String> = emptyMap(),
)
