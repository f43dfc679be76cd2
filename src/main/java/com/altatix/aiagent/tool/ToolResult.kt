/*
 * Carries a tool call's outcome from the tool to the runtime and renders it as the text the model
 * reads. The companion factories cover the plain case of each status and leave the activation
 * lists, outputs and stopTurn empty or false.
 */
package com.altatix.aiagent.tool

import com.altatix.aiagent.output.TurnOutput

/**
 * The outcome of one tool call: its [status] and the [content] the model reads, with what the
 * call asks of the runtime (skills or tools to activate, outputs for the caller, stop the turn).
 */
data class ToolResult(
    val status: ToolStatus,
    val content: String,
    /** A next step for the model, shown after [content]. */
    val hint: String? = null,
    val activateSkills: List<String> = emptyList(),
    val activateTools: List<String> = emptyList(),
    val outputs: List<TurnOutput> = emptyList(),
    val changedResources: List<String> = emptyList(),
    /** Ends the turn after this step, so the model reports back. */
    val stopTurn: Boolean = false,
) {
    /** The text the model sees: the content, marked with the status unless it succeeded. */
    fun render(): String {
        // Example: FAILED with content "no such city" gives "FAILED: no such city"; SUCCESS shows
        // its content bare.
        val body = if (status == ToolStatus.SUCCESS) content else "${status.name}: $content"
        // A null or blank hint adds nothing; any other hint follows on its own line.
        return if (hint.isNullOrBlank()) body else "$body\n$hint"
    }

    companion object {
        fun success(content: String): ToolResult = ToolResult(ToolStatus.SUCCESS, content)

        fun failed(content: String, hint: String? = null): ToolResult = ToolResult(ToolStatus.FAILED, content, hint)

        fun refused(content: String, hint: String? = null): ToolResult = ToolResult(ToolStatus.REFUSED, content, hint)

        fun unknown(content: String, hint: String? = null): ToolResult = ToolResult(ToolStatus.UNKNOWN, content, hint)
    }
}
