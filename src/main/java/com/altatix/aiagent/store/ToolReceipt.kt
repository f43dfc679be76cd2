/*
 * Holds one tool call's operation, conversation, turn and call ids, tool name, argument digest,
 * result and model view.
 */
package com.altatix.aiagent.store

import com.altatix.aiagent.guard.InjectionRisk
import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.tool.ToolResult
import com.fasterxml.jackson.annotation.JsonInclude
import java.time.Instant

/**
 * Optional fields default to no injection risk, not replayed and no usage; Jackson leaves usage
 * out when it is null.
 */
data class ToolReceipt(
    val operationId: String,
    val conversationId: String,
    val turnId: String,
    val callId: String,
    val toolName: String,
    val argumentsDigest: String,
    val result: ToolResult,
    val modelView: String,
    val risk: InjectionRisk = InjectionRisk.NONE,
    val replayed: Boolean = false,
    val completedAt: Instant,
    @get:JsonInclude(JsonInclude.Include.NON_NULL)
    val usage: TokenUsage? = null,
)
