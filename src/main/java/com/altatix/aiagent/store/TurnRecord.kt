package com.altatix.aiagent.store

import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.model.ReasoningEffort
import com.altatix.aiagent.prompt.PromptSection
import com.altatix.aiagent.turn.AgentScope
import com.altatix.aiagent.turn.TurnResult
import com.fasterxml.jackson.annotation.JsonInclude
import java.time.Instant

/**
 * The row describing a single turn: its identity, scope, current [status],
 * sampling state and, once finished, its [result].
 *
 * `promptSections` / `context` / `activeSkills` hold what was matched for this
 * turn (prompt sections, extra context blocks and skill ids). `hiddenTools` is
 * the tool set left unselected for the turn. `tainted` records the turn's taint
 * state. `metadata` is free-form extension context.
 *
 * [model] is the per-turn model override; null when none was given.
 *
 * [reasoningEffort] is the per-turn reasoning-effort override, the sibling of
 * [model]; null when none was given.
 */
data class TurnRecord(
    val turnId: String,
    val conversationId: String,
    val requestId: String,
    val requestDigest: String,
    val agentName: String,
    val scope: AgentScope,
    val status: TurnStatus,
    val parentEntryId: String?,
    val userEntryId: String,
    val promptSections: List<PromptSection> = emptyList(),
    val context: List<String> = emptyList(),
    val activeSkills: List<String> = emptyList(),
    val hiddenTools: List<String> = emptyList(),
    val tainted: Boolean = false,
    val metadata: Map<String, String> = emptyMap(),
    val model: String? = null,
    val startedAt: Instant,
    val completedAt: Instant? = null,
    val result: TurnResult? = null,
    val reasoningEffort: ReasoningEffort? = null,
    val stopRequestedAt: Instant? = null,
    @get:JsonInclude(JsonInclude.Include.NON_EMPTY)
    val searchableTools: List<String> = emptyList(),
    @get:JsonInclude(JsonInclude.Include.NON_NULL)
    val startUsage: TokenUsage? = null,
    @get:JsonInclude(JsonInclude.Include.NON_DEFAULT)
    val nativeSearch: Boolean = false,
)
