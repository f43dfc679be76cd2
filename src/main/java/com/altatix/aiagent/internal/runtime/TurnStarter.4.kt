package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.execution.TurnInput
import com.altatix.aiagent.internal.attachment.MediaIntake
import com.altatix.aiagent.internal.document.DocumentIntake
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.store.ConversationEntry
import com.altatix.aiagent.store.ConversationStore
import com.altatix.aiagent.store.TurnRecord
import com.altatix.aiagent.store.TurnStatus
import com.altatix.aiagent.telemetry.ContentCapture
import com.altatix.aiagent.turn.CompletionVerdict
import com.altatix.aiagent.turn.TurnResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class TurnStarter(private val config: AgentConfig) {
    private val store: ConversationStore = config.store
    private val events = AgentEvents(config.eventBus)
    private val documents = DocumentIntake(config)
    private val media = MediaIntake(config)

    /**
     * Records a crashed turn as failed and then settles its admission.
     * Best-effort: if the failed turn cannot be written, the failure is swallowed and nothing is settled.
     */
    private suspend fun release(
        turn: TurnRecord,
        error: Throwable,
    ) {
        // The same CRASHED result, with empty text, is both stored with the turn and passed to the
        // admission.
        val result =
            TurnResult(
                turnId = turn.turnId,
                conversationId = turn.conversationId,
                verdict = CompletionVerdict.CRASHED,
                text = "",
                correlationId = Failures.userMessage(error),
            )
        try {
            // NonCancellable lets the failed-turn write finish even when the crash is the caller's
            // own cancellation. Otherwise the turn could stay recorded as running.
            withContext(NonCancellable) {
                store.completeTurn(
                    conversationId = turn.conversationId,
                    turnId = turn.turnId,
                    status = TurnStatus.FAILED,
                    result = result,
                    lastStep = null,
                    skills = turn.activeSkills.toSet(),
                    endedAt = config.clock.instant(),
                )
            }
        } catch (cause: Exception) {
            // The store write failed; give up quietly.
            return
        }
        // Settling happens only after the FAILED record is stored. A failed write returns above,
        // so the admission is left unsettled.
        settleUnrun(result)
    }

    private suspend fun announceStart(
        turn: TurnRecord,
        input: TurnInput,
    ) {
        // Input text is included only when content capture covers IO; otherwise the event carries
        // null.
        events.emit(
            AgentEvent.TurnStarted(
                conversationId = turn.conversationId,
                turnId = turn.turnId,
                agent = config.name,
                skills = turn.activeSkills,
                scope = turn.scope,
                input = if (config.capture.includes(ContentCapture.IO)) input.text else null,
                metadata = turn.metadata,
            ),
        )
    }

    /**
     * Settles the admission of a turn that ended without running. Best-effort: a settlement failure is logged, not
     * surfaced; cancellation still propagates.
     */
    private suspend fun settleUnrun(result: TurnResult) {
        // With no turn admission configured there is nothing to settle.
        val budget = config.turnAdmission ?: return
        try {
            budget.settle(result)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Failures.log("Could not settle turn ${result.turnId}", cause)
        }
    }

    /**
     * Reports a turn's measured token usage to the turn admission.
     *
     * Best-effort: a settlement failure is logged, not surfaced; cancellation still propagates.
     */
    private suspend fun settleSpent(
        turnId: String,
        conversationId: String,
        meter: UsageMeter,
    ) {
        // With no turn admission configured, usage is not reported.
        val budget = config.turnAdmission ?: return
        // No tokens were used, so there is nothing to settle.
        if (meter.usage.totalTokens == 0) return
        try {
            budget.settleUsage(turnId, conversationId, meter.usage)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Failures.log("Could not settle the usage of turn $turnId", cause)
        }
    }

    /**
     * Appends the turn's user input as this turn's user entry, parented at the turn's parent entry.
     */
    private suspend fun appendUserEntry(
        turn: TurnRecord,
        input: TurnInput,
        prepared: UserMessage? = null,
    ) {
        // A prepared message is used as is. Otherwise, input with documents or media is repaired
        // unless its user entry is already on record.
        val message =
            prepared ?: when {
                documents.hasDocuments(input.attachments) || media.describes(input.attachments) -> {
                    // An existing entry under the turn's userEntryId means this input was already
                    // stored once, so repair is skipped and the plain message is used.
                    val entry = store.entry(turn.conversationId, turn.userEntryId)
                    if (entry != null) {
                        UserMessage(input.text, input.attachments)
                    } else {
                        repair(turn, input)
                    }
                }
                else -> UserMessage(input.text, input.attachments)
            }
        // The entry is stamped with the turn's start time, not the current clock, and hangs off
        // the turn's parent entry.
        store.append(
            ConversationEntry(
                id = turn.userEntryId,
                conversationId = turn.conversationId,
                parentEntryId = turn.parentEntryId,
                turnId = turn.turnId,
                message = message,
                createdAt = turn.startedAt,
            ),
        )
    }

}
