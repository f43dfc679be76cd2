/*
 * Carries the input to ModelClient.generate: an optional system prompt, the messages, the offered
 * tools and tool choice, parameters, purpose and deferred tools.
 */
package com.altatix.aiagent.model

import com.altatix.aiagent.message.Message
import com.altatix.aiagent.tool.ToolSpec

public data class ModelRequest(
    val system: String?,
    val messages: List<Message>,
    val tools: List<ToolSpec> = emptyList(),
    val toolChoice: ToolChoice = ToolChoice.AUTO,
    val parameters: ModelParameters = ModelParameters(),
    val purpose: String = ModelPurpose.MAIN,
    val deferredTools: List<ToolSpec> = emptyList(),
)
