package com.altatix.aiagent.execution

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * The per-tool-call payload carried by a work operation: the [agentName] anchor, the
 * [assistantEntryId] it derives from, and the decided [directive].
 *
 * [replayOfOperationId] is the operation a `REPLAY` resolves against; it is null by default.
 *
 * [unlockedTools] are the tool grants this call unlocks; empty by default and omitted from
 * JSON when empty.
 */
data class ToolStepInput(
    val agentName: String,
    val conversationId: String,
    val turnId: String,
    val iteration: Int,
    val assistantEntryId: String,
    val callId: String,
    val parentEntryId: String,
    val activeSkills: List<String>,
    val tainted: Boolean = false,
    val directive: ToolDirective = ToolDirective.EXECUTE,
    val replayOfOperationId: String? = null,
    @get:JsonInclude(JsonInclude.Include.NON_EMPTY)
    val unlockedTools: List<String> = emptyList(),
)
