/*
 * Models a turn's steps as a closed set of reasoning, text and tool-call kinds, each keyed by
 * entryId. Jackson writes a `type` property holding the subtype name and reads it back to choose
 * the class, so renaming one of those names breaks reading JSON written with the old name.
 */
package com.altatix.aiagent.conversation

import com.altatix.aiagent.tool.ToolStatus
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * One observable step inside a turn, serialized with a `type` discriminator.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = ThreadStep.Reasoning::class, name = "reasoning"),
    JsonSubTypes.Type(value = ThreadStep.Text::class, name = "text"),
    JsonSubTypes.Type(value = ThreadStep.ToolCall::class, name = "tool_call"),
)
public sealed interface ThreadStep {
    /**
     * Every kind overrides this, so callers can key any step without matching on its kind.
     */
    public val entryId: String

    public data class Reasoning(override val entryId: String, val text: String) : ThreadStep

    public data class Text(override val entryId: String, val text: String) : ThreadStep

    /**
     * A tool call: [name] + [arguments] are the call, [result] the output.
     */
    public data class ToolCall(
        override val entryId: String,
        val callId: String,
        val name: String,
        val arguments: String? = null,
        val result: String? = null,
        val status: ToolStatus? = null,
        val flagged: Boolean = false,
    ) : ThreadStep
}
