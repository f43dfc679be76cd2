/*
 * Assistant reply carrying text, tool calls, nullable thinking and attributes, all optional.
 */
package com.altatix.aiagent.message

data class AssistantMessage(
    override val text: String = "",
    val toolCalls: List<ToolCall> = emptyList(),
    val thinking: String? = null,
    val attributes: Map<String, Any> = emptyMap(),
) : Message
