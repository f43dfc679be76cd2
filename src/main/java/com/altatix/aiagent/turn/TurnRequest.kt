package com.altatix.aiagent.turn

import com.altatix.aiagent.message.Attachment
import com.altatix.aiagent.model.ReasoningEffort
import java.util.UUID

/**
 * One user turn. [conversationId] is an arbitrary string key you choose. [text] is the user message, [requestId] identifies the request, [scope] selects the live [AgentScope], and [metadata] is opaque additive context.
 */
data class TurnRequest(
    val conversationId: String,
    val text: String,
    val requestId: String = UUID.randomUUID().toString(),
    val scope: AgentScope = AgentScope.ANONYMOUS,
    val attachments: List<Attachment> = emptyList(),
    val metadata: Map<String, String> = emptyMap(),
    val parentEntryId: String? = null,
    val model: String? = null,
    /**
     * Thinking/reasoning budget for this turn. Null uses the model's default.
     */
    val reasoningEffort: ReasoningEffort? = null,
)
