package com.altatix.aiagent.event

import com.altatix.aiagent.guard.ContentOrigin
import com.altatix.aiagent.guard.InjectionRisk
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.FinishReason
import com.altatix.aiagent.message.Message
import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.model.ModelPurpose
import com.altatix.aiagent.output.TurnOutput
import com.altatix.aiagent.tool.ToolSearchFailure
import com.altatix.aiagent.tool.ToolStatus
import com.altatix.aiagent.turn.AgentScope
import com.altatix.aiagent.turn.TurnResult
import java.time.Instant

/**
 * The typed lifecycle/observation stream of a turn. A closed sealed-interface hierarchy so the compiler forces exhaustive
 * handling for application-switchers. Designed for observability and audit.
 *
 * Every event carries the [conversationId] and [turnId] it belongs to. Some events also carry content (the user text on
 * [TurnStarted] and [TurnCompleted], the prompt on [ModelCallStarted], the response on [ModelCallCompleted], tool
 * arguments and results on [ToolCallStarted] and [ToolCallCompleted]) so a bus-only sink can audit it.
 */
sealed interface AgentEvent {
    /**
     * conversationId and turnId are declared on the interface so a subscriber can route or filter
     * any event without matching on its subtype.
     */
    val conversationId: String
    /**
     * Every subtype overrides this, including events raised outside a model call such as
     * TurnStopRequested and CompactionFailed.
     */
    val turnId: String

    /**
     * userText and metadata are repeated on TurnCompleted, so a sink that only sees the terminal
     * event still has them. Their defaults (null, empty map, ANONYMOUS scope) let a turn start
     * with no input or scope. activeSkills is a fixed list taken at start; skills activated later
     * arrive as SkillsActivated.
     */
    data class TurnStarted(
        override val conversationId: String,
        override val turnId: String,
        val agentName: String,
        val activeSkills: List<String>,
        /** The acting scope this turn was started under (Anonymous when none). */
        val scope: AgentScope = AgentScope.ANONYMOUS,
        /**
         * The redacted user text this turn answered (run start), carried here so a bus-only sink can audit the user
         * text. Null when no input arrived.
         */
        val userText: String? = null,
        /** Copy of the acting scope's metadata tags, so a remote sink can tag the turn. Empty when no scope/metadata. */
        val metadata: Map<String, String> = emptyMap(),
    ) : AgentEvent

    /**
     * Emitted immediately before the host calls the provider for a model call. [system], [messages] and
     * [purpose]/[callId] carry the composed prompt, enabling provider-free model-call replay; [route] lets a replay
     * re-resolve the model.
     */
    data class ModelCallStarted(
        override val conversationId: String,
        override val turnId: String,
        val iteration: Int,
        val route: String,
        val surfaceRevision: String,
        val toolCount: Int,
        // Which exchange this is, plus the composed prompt so the call can be reconstructed and replayed.
        val purpose: String = ModelPurpose.MAIN,
        val callId: String = "",
        val system: String? = null,
        val messages: List<Message>? = null,
    ) : AgentEvent

    /**
     * A delta has no callId, only iteration, so grouping deltas by model call goes through the
     * iteration value shared with the model-call events.
     */
    data class TextDelta(
        override val conversationId: String,
        override val turnId: String,
        val iteration: Int,
        val delta: String,
    ) : AgentEvent

    /**
     * Both model fields and fallbackReason are nullable, so a sink must not assume a model name is
     * present. purpose and callId fall back to "main" and "" unless the emitter sets them, which
     * is the same as on ModelCallStarted. Pairing a start with its completion relies on both
     * emitters setting them.
     */
    data class ModelCallCompleted(
        override val conversationId: String,
        override val turnId: String,
        val iteration: Int,
        val route: String,
        val requestedModel: String?,
        val effectiveModel: String?,
        val fallbackReason: String?,
        val usage: TokenUsage,
        val finishReason: FinishReason,
        val latencyMs: Long,
        val toolCallCount: Int,
        val promptBreakdown: Map<String, Int>,
        // Which exchange this is, which subagent drove it (empty for the parent), and the provider's response so the
        // call can be reproduced without a provider. [output] may be null.
        val purpose: String = ModelPurpose.MAIN,
        val callId: String = "",
        val agentName: String = "",
        val scope: AgentScope = AgentScope.ANONYMOUS,
        val output: AssistantMessage? = null,
    ) : AgentEvent

    /**
     * Emitted when a model call fails. A call that recovers via fallback/retry also emits this for the failed attempt,
     * then [ModelCallCompleted] for the successful one.
     */
    data class ModelCallFailed(
        override val conversationId: String,
        override val turnId: String,
        val iteration: Int,
        val route: String,
        val requestedModel: String?,
        val latencyMs: Long,
        val error: String,
        // Which exchange + which subagent failed (empty agentName = parent).
        val purpose: String = ModelPurpose.MAIN,
        val callId: String = "",
        val agentName: String = "",
        val scope: AgentScope = AgentScope.ANONYMOUS,
    ) : AgentEvent

    /**
     * callId is the only field that pairs this event with its ToolCallCompleted. iteration
     * defaults to 0, so an emitter that omits it cannot be told apart from one reporting iteration
     * 0.
     */
    data class ToolCallStarted(
        override val conversationId: String,
        override val turnId: String,
        val callId: String,
        val toolName: String,
        val iteration: Int = 0,
        /**
         * The call's raw JSON arguments, carried so a bus-only sink can audit the tool exchange. Loggers/bus subscribers
         * tag or drop it alongside [ToolCallCompleted.result].
         */
        val arguments: String? = null,
    ) : AgentEvent

    /**
     * `agentName`/`scope` are carried so a sink can tell which agent and scope made the call.
     */
    data class ToolCallCompleted(
        override val conversationId: String,
        override val turnId: String,
        val callId: String,
        val toolName: String,
        val status: ToolStatus,
        val latencyMs: Long,
        val replayed: Boolean,
        val iteration: Int = 0,
        /**
         * The tool's human-readable result - carried on the bus so the audit captures a tool call's outcome. No
         * secret-redaction is applied here; loggers tag or drop it.
         */
        val result: String? = null,
        /** The call's JSON arguments (same content as [ToolCallStarted.arguments]). */
        val arguments: String? = null,
        /** Who made this call (empty = the parent agent). */
        val agentName: String = "",
        /** The acting scope this call ran under. */
        val scope: AgentScope = AgentScope.ANONYMOUS,
    ) : AgentEvent

    /**
     * The type of output decides whether callId is set. A sink correlating with tool events must
     * check for null first.
     */
    data class OutputProduced(
        override val conversationId: String,
        override val turnId: String,
        /**
         * The correlator: the toolCallId for an output a tool produced, null otherwise.
         */
        val callId: String?,
        val output: TurnOutput,
    ) : AgentEvent

    /**
     * candidates is a count, not a list. Selecting 3 of 40 gives selected.size = 3 and candidates
     * = 40. Unlike ToolsDiscovered, this event has no failure or usage fields.
     */
    data class ToolsSelected(
        override val conversationId: String,
        override val turnId: String,
        val selected: List<String>,
        val candidates: Int,
        val latencyMs: Long,
    ) : AgentEvent

    /**
     * Emitted when a deferred-tool search ran. Mirrors [ToolsSelected] but adds [failure]/[usage] so failure + cost are
     * observable. [query] may be null.
     */
    data class ToolsDiscovered(
        override val conversationId: String,
        override val turnId: String,
        val found: List<String>,
        val candidates: Int,
        val latencyMs: Long,
        val failure: ToolSearchFailure? = null,
        val usage: TokenUsage = TokenUsage.ZERO,
        val query: String? = null,
    ) : AgentEvent

    /**
     * This lists the skills activated during the turn. It is separate from
     * TurnStarted.activeSkills, which reflects the state at the start.
     */
    data class SkillsActivated(
        override val conversationId: String,
        override val turnId: String,
        val skills: List<String>,
    ) : AgentEvent

    /**
     * Emitted when untrusted content crossing a trust boundary (tool result, document) onto the model-input path looks
     * like an injection attempt. Observational only.
     */
    data class InjectionDetected(
        override val conversationId: String,
        override val turnId: String,
        val origin: ContentOrigin,
        val source: String,
        val risk: InjectionRisk,
        val reasons: List<String>,
    ) : AgentEvent

    /**
     * The host requested a stop (or steer) for [conversationId]/[turnId], so subscribers can audit the control signal.
     */
    data class TurnStopRequested(
        override val conversationId: String,
        override val turnId: String,
    ) : AgentEvent

    /**
     * Compaction produced a checkpoint [checkpointId] covering [summarizedEntries] entries. [turnId] is the turn that
     * triggered it.
     */
    data class CompactionCompleted(
        override val conversationId: String,
        override val turnId: String,
        val checkpointId: String,
        val summarizedEntries: Int,
    ) : AgentEvent

    /**
     * Compaction failed for this turn. [turnId] is the turn that was about to compact.
     */
    data class CompactionFailed(
        override val conversationId: String,
        override val turnId: String,
        val reason: String,
    ) : AgentEvent

    /**
     * Terminal event of a turn. [agentName]/[scope] are carried from the acting node (parent: "" by default)
     * so a bus-only sink can audit the turn and its scope.
     */
    data class TurnCompleted(
        override val conversationId: String,
        override val turnId: String,
        val result: TurnResult,
        val agentName: String = "",
        val scope: AgentScope = AgentScope.ANONYMOUS,
        /** The started moment of the run. */
        val startedAt: Instant? = null,
        /** The user text, mirrored from [TurnStarted.userText] so a bus-only sink audits it. */
        val userText: String? = null,
        /** The acting scope's metadata tags, mirrored from [TurnStarted.metadata]. */
        val metadata: Map<String, String> = emptyMap(),
    ) : AgentEvent
}
