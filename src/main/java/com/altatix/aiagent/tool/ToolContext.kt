package com.altatix.aiagent.tool

import com.altatix.aiagent.turn.AgentScope
import com.fasterxml.jackson.databind.JsonNode

/**
 * What a tool sees of the call it runs: who asked, in which conversation and turn, and with
 * which [arguments] (parsed) and [rawArguments] (as the model wrote them).
 */
data class ToolContext(
    val scope: AgentScope,
    val agentName: String,
    val conversationId: String,
    val turnId: String,
    val toolCallId: String,
    /** Stable id of this call's operation, the same when the call is replayed. */
    val operationId: String,
    val toolName: String,
    val arguments: JsonNode,
    val rawArguments: String,
    val metadata: Map<String, String> = emptyMap(),
    /** The text of the user's message that started the turn. */
    val userText: String = "",
)
