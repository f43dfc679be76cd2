package com.altatix.aiagent.execution

import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.tool.ToolStatus
import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Step-returning output type for one tool call.
 */
data class ToolStepOutput(
    val callId: String,
    val entryId: String,
    val status: ToolStatus,
    val activatedSkills: List<String> = emptyList(),
    val tainted: Boolean = false,
    /** Set when the local loop should stop the turn after this call. */
    val stopTurn: Boolean = false,
    /** Set when the tool returned outputs. */
    val hasOutputs: Boolean = false,
    /** Tools activated by this call; omitted from JSON when empty. */
    @get:JsonInclude(JsonInclude.Include.NON_EMPTY) val activatedTools: List<String> = emptyList(),
    /** Token usage attached to this tool call; omitted from JSON when absent. */
    @get:JsonInclude(JsonInclude.Include.NON_NULL) val usage: TokenUsage? = null,
)
