package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.guard.ContentOrigin
import com.altatix.aiagent.guard.InjectionRisk
import com.altatix.aiagent.guard.InjectionVerdict
import com.altatix.aiagent.internal.Digests
import com.altatix.aiagent.message.ToolCall
import com.altatix.aiagent.store.ConversationStore
import com.altatix.aiagent.store.TurnRecord
import com.altatix.aiagent.store.TurnStatus
import com.altatix.aiagent.turn.CompletionVerdict
import com.altatix.aiagent.turn.TurnResult

/**
 * The terminal [CompletionVerdict.CRASHED] result for a turn that was abandoned
 * or superseded before it completed. Its error is a fixed phrase.
 */
internal fun abandonedResult(conversationId: String, turnId: String) =
    TurnResult(
        turnId = turnId,
        conversationId = conversationId,
        verdict = CompletionVerdict.CRASHED,
        text = "",
        error = "The turn was abandoned or superseded before it completed.",
    )

/**
 * Loads the turn and requires that it is still [TurnStatus.RUNNING].
 */
internal suspend fun ConversationStore.runningTurn(
    conversationId: String,
    turnId: String,
): TurnRecord {
    // A missing turn and a turn that is no longer running both fail with IllegalStateException.
    val turn = checkNotNull(findTurn(conversationId, turnId)) { "Unknown turn $turnId" }
    // A turn in any other status fails here instead of continuing to run.
    check(turn.status == TurnStatus.RUNNING) {
        "Turn $turnId is no longer running (${turn.status})"
    }
    return turn
}

/**
 * Report a detected injection attempt through the event sink when the verdict
 * carries any risk. [source] is a drill-down label for where the content came from.
 */
internal suspend fun AgentEvents.reportInjection(
    conversationId: String,
    turnId: String,
    origin: ContentOrigin,
    source: String,
    verdict: InjectionVerdict,
) {
    // A NONE verdict emits nothing. Any other risk emits exactly one InjectionDetected event
    // carrying the verdict's reasons.
    if (verdict.risk != InjectionRisk.NONE) {
        emit(
            AgentEvent.InjectionDetected(
                conversationId = conversationId,
                turnId = turnId,
                origin = origin,
                source = source,
                risk = verdict.risk,
                reasons = verdict.reasons,
            ),
        )
    }
}

/**
 * The per-call fingerprint: a digest of the call's name and canonicalised arguments.
 */
internal fun ToolCall.argumentsDigest(): String = Digests.sha256(name, Digests.canonicalJson(arguments))
