/*
 * Describes one model generation call as a telemetry record: trace and span identity, timing,
 * routing and model names, token usage, cost, outcome, and optionally the prompt and reply
 * content. Both TelemetryRecord operations return a new copy and leave the original unchanged.
 * withAttributes merges extra string attributes, while mapContent runs a string transform over
 * error, system, each message and output. mapContent's when must cover every Message subtype, so a
 * new subtype will not compile until it is handled there.
 */
package com.altatix.aiagent.telemetry

import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.FinishReason
import com.altatix.aiagent.message.Message
import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.message.ToolMessage
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.turn.AgentScope
import java.time.Instant

/**
 * Every parameter after cost has a default of null, zero or empty, so a span needs only identity,
 * timing, routing, usage and cost. model and requestedModel are separate nullable fields and can
 * differ or be absent.
 */
public data class GenerationSpan(
    override val traceId: String,
    override val spanId: String,
    override val parentSpanId: String?,
    override val conversationId: String,
    override val turnId: String,
    override val agentName: String,
    override val startTime: Instant,
    override val endTime: Instant,
    val scope: AgentScope,
    val callId: String,
    val purpose: String,
    val iteration: Int,
    val route: String,
    val model: String?,
    val requestedModel: String?,
    val usage: TokenUsage,
    val cost: Cost?,
    val finishReason: FinishReason? = null,
    val toolCallCount: Int = 0,
    val fallbackReason: String? = null,
    val error: String? = null,
    val promptBreakdown: Map<String, Int> = emptyMap(),
    val system: String? = null,
    val messages: List<Message>? = null,
    val output: AssistantMessage? = null,
    override val attributes: Map<String, String> = emptyMap(),
) : TelemetryRecord {
    /**
     * The maps merge with plus, so a key present in both takes the value from extra. For example,
     * {a=1} plus {a=2, b=3} gives {a=2, b=3}.
     */
    override fun withAttributes(extra: Map<String, String>): GenerationSpan =
        copy(attributes = attributes + extra)

    // Applies the transform to every free-text field; ids, metrics and attributes stay as they are.
    override fun mapContent(transform: (String) -> String): GenerationSpan =
        copy(
            error = error?.let(transform),
            system = system?.let(transform),
            messages = messages?.map { message ->
                when (message) {
                    is UserMessage -> message.copy(
                        text = transform(message.text),
                        documents = message.documents.map { it.copy(text = transform(it.text)) },
                    )
                    is AssistantMessage -> message.copy(
                        text = transform(message.text),
                        thinking = message.thinking?.let(transform),
                        toolCalls = message.toolCalls.map { it.copy(arguments = transform(it.arguments)) },
                    )
                    is ToolMessage -> message.copy(
                        text = transform(message.text),
                    )
                }
            },
            output = output?.let { assistant ->
                assistant.copy(
                    text = transform(assistant.text),
                    thinking = assistant.thinking?.let(transform),
                    toolCalls = assistant.toolCalls.map { it.copy(arguments = transform(it.arguments)) },
                )
            },
        )
}
