package com.altatix.aiagent.turn

import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.output.TurnOutput
import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * Outcome of a model turn: why the turn ended plus its final text and usage.
 *
 * @property turnId this turn's id.
 * @property conversationId the conversation this turn belongs to.
 * @property verdict how the turn ended.
 * @property text the final assistant text.
 * @property usage token usage of the turn.
 * @property iterations model calls made.
 * @property toolCalls total tool calls made across the turn.
 * @property failedToolCalls tool calls the tool itself reported as failed.
 * @property unconfirmedToolCalls tool calls whose result could not be confirmed.
 * @property finalEntryId id of the last appended entry, or null if nothing was appended.
 * @property error error message, if any.
 * @property outputs structured outputs returned during the turn, in order.
 * @property rejection why the input was rejected, or null if it was not.
 */
data class TurnResult(
    val turnId: String,
    val conversationId: String,
    val verdict: CompletionVerdict,
    val text: String,
    val usage: TokenUsage = TokenUsage.ZERO,
    val iterations: Int = 0,
    val toolCalls: Int = 0,
    val failedToolCalls: Int = 0,
    val unconfirmedToolCalls: Int = 0,
    val finalEntryId: String? = null,
    val error: String? = null,
    val outputs: List<TurnOutput> = emptyList(),
    val rejection: RejectionReason? = null
) {
    /** True when the verdict is [CompletionVerdict.FINISHED]. */
    @get:JsonIgnore
    val finished: Boolean get() = verdict == CompletionVerdict.FINISHED
}
