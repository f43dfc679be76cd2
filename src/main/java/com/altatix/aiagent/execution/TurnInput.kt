package com.altatix.aiagent.execution

import com.altatix.aiagent.internal.TurnIds
import com.altatix.aiagent.message.Attachment
import com.altatix.aiagent.model.ReasoningEffort
import com.altatix.aiagent.turn.AgentScope
import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * Serializable run-start payload. The turn id is derived from
 * `(conversationId, requestId)` via `TurnIds`.
 */
data class TurnInput(
    val agentName: String,
    val conversationId: String,
    val requestId: String,
    val text: String,
    val attachments: List<Attachment> = emptyList(),
    val scope: AgentScope = AgentScope.ANONYMOUS,
    val metadata: Map<String, String> = emptyMap(),
    val parentEntryId: String? = null,
    val model: String? = null,
    val orchestrationVersion: Int = AgentOrchestrator.VERSION,
    val resumeRunning: Boolean = true,
    /** Optional override of the reasoning effort; `null` keeps the default. */
    val reasoningEffort: ReasoningEffort? = null,
) {
    /**
     * Computed on every read rather than stored, so it always matches conversationId and
     * requestId; JsonIgnore keeps it out of the serialized payload because it can be rebuilt from
     * those two fields.
     */
    @get:JsonIgnore
    val turnId: String
        get() = TurnIds.turn(conversationId, requestId)
}
