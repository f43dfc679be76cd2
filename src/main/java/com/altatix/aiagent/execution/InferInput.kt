/*
 * Immutable request for one inference iteration within a turn, linked to its parent entry and
 * active skills.
 */
package com.altatix.aiagent.execution

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Because the getter is annotated NON_EMPTY, Jackson leaves unlockedTools out of serialized output
 * when the list is empty.
 */
data class InferInput(
    val agentName: String,
    val conversationId: String,
    val turnId: String,
    val iteration: Int,
    val parentEntryId: String,
    val activeSkills: List<String>,
    val mode: InferMode = InferMode.NORMAL,
    val directives: List<String> = emptyList(),
    @get:JsonInclude(JsonInclude.Include.NON_EMPTY)
    val unlockedTools: List<String> = emptyList(),
)
