package com.altatix.aiagent.telemetry

import com.altatix.aiagent.tool.ToolStatus
import com.altatix.aiagent.turn.AgentScope
import java.time.Instant

/**
 * One tool call as a telemetry record. [callId] is the tool-call id, [status] records how the call ended and
 * [replayed] marks a replayed result. [arguments] and [result] are content that [mapContent] transforms; the
 * rest is metadata.
 */
data class ToolSpan(
    override val traceId: String,
    override val spanId: String,
    override val parentSpanId: String?,
    override val conversationId: String,
    override val turnId: String,
    override val agentName: String,
    override val startTime: Instant,
    override val endTime: Instant,
    val callId: String,
    val toolName: String,
    val iteration: Int,
    val status: ToolStatus,
    val replayed: Boolean,
    val arguments: String? = null,
    val result: String? = null,
    override val attributes: Map<String, String> = emptyMap(),
    val scope: AgentScope = AgentScope.ANONYMOUS,
) : TelemetryRecord {
    /**
     * Entries in extra replace existing attributes with the same key, because Map plus keeps the
     * right-hand value.
     */
    override fun withAttributes(extra: Map<String, String>): ToolSpan = copy(attributes = attributes + extra)

    /**
     * Only arguments and result pass through transform. A null field stays null and transform is
     * not called for it.
     */
    override fun mapContent(transform: (String) -> String): ToolSpan =
        copy(arguments = arguments?.let(transform), result = result?.let(transform))
}
