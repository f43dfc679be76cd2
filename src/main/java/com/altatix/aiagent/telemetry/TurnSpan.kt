/*
 * Records one whole agent turn as a telemetry span, with timing, scope, verdict, token usage,
 * optional cost and tool-call counts. Each method returns a changed copy and leaves this span as
 * it is.
 */
package com.altatix.aiagent.telemetry

import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.turn.AgentScope
import com.altatix.aiagent.turn.CompletionVerdict
import java.time.Instant

/** Span that encompasses one complete turn, with token / cost rollup.
 */
public data class TurnSpan(
    override val traceId: String,
    override val spanId: String,
    override val conversationId: String,
    override val turnId: String,
    override val agentName: String,
    override val startTime: Instant,
    override val endTime: Instant,
    public val scope: AgentScope,
    public val verdict: CompletionVerdict,
    public val usage: TokenUsage,
    public val totalUsage: TokenUsage,
    public val cost: Cost?,
    public val iterations: Int,
    public val toolCalls: Int,
    public val failedToolCalls: Int,
    public val unconfirmedToolCalls: Int,
    public val error: String? = null,
    public val input: String? = null,
    public val output: String? = null,
    public val outputKinds: List<String> = emptyList(),
    override val attributes: Map<String, String> = emptyMap(),
) : TelemetryRecord {
    /**
     * A getter that gives null on every call, so a turn span is never a child of another span, and
     * copies cannot change that.
     */
    override val parentSpanId: String? get() = null

    /**
     * In a map plus, keys in extra win on duplicates: {"a" to "1"} plus {"a" to "2"} gives {"a" to
     * "2"}.
     */
    override fun withAttributes(extra: Map<String, String>): TurnSpan = copy(attributes = attributes + extra)

    /**
     * Transform runs only on non-null input, output and error, so nulls stay null; ids, names,
     * counts and outputKinds are not touched.
     */
    override fun mapContent(transform: (String) -> String): TurnSpan = copy(
        input = input?.let(transform),
        output = output?.let(transform),
        error = error?.let(transform),
        attributes = mapMetadata(attributes, transform),
    )
}
