package com.altatix.aiagent.message

import com.altatix.aiagent.tool.ToolStatus

/**
 * Message containing the result of a tool execution.
 */
data class ToolMessage(
    val callId: String,
    val toolName: String,
    override val text: String,
    val status: ToolStatus = ToolStatus.SUCCESS,
) : Message
