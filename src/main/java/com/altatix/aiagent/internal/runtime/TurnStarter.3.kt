package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.execution.BeginStatus
import com.altatix.aiagent.execution.BeginTurnOutput
import com.altatix.aiagent.execution.TurnInput
import com.altatix.aiagent.guard.ContentOrigin
import com.altatix.aiagent.guard.InjectionRisk
import com.altatix.aiagent.guard.UntrustedContent
import com.altatix.aiagent.guard.UserInputAction
import com.altatix.aiagent.internal.TurnIds
import com.altatix.aiagent.internal.attachment.MediaIntake
import com.altatix.aiagent.internal.attachment.UploadedAttachments
import com.altatix.aiagent.internal.document.DocumentIntake
import com.altatix.aiagent.internal.skill.SurfaceCompiler
import com.altatix.aiagent.memory.Memory
import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.skill.SkillSelectionContext
import com.altatix.aiagent.store.ConversationActivity
import com.altatix.aiagent.store.ConversationStore
import com.altatix.aiagent.store.TurnClaim
import com.altatix.aiagent.store.TurnRecord
import com.altatix.aiagent.store.TurnStatus
import com.altatix.aiagent.turn.CompletionVerdict
import com.altatix.aiagent.turn.RejectionReason
import com.altatix.aiagent.turn.TurnAdmissionDecision
import com.altatix.aiagent.turn.TurnContext
import com.altatix.aiagent.turn.TurnResult
import java.util.concurrent.CancellationException

internal class TurnStarter internal constructor(
    private val config: AgentConfig,
    private val store: ConversationStore,
    private val events: AgentEvents,
    private val compiler: SurfaceCompiler,
    private val uploads: UploadedAttachments,
    private val media: MediaIntake,
) {

    // ========== Turn start ==========

    private suspend fun begin(input: TurnInput, meter: UsageMeter): BeginTurnOutput {
        val conversationId = input.conversationId
        // The id is derived from conversationId and requestId, so the same request always yields
        // the same turn.
        val turnId = TurnIds.turn(conversationId, input.requestId)
        val digest = TurnIds.requestDigest(input)
        // A retried request maps to the same turn id, so it goes straight to resume before any of
        // the checks below run again. The digest is passed along so resume can compare the retry
        // against what was first recorded.
        store.findTurn(conversationId, turnId)?.let { existing ->
            return resume(existing, digest, input, config.clock.instant())
        }

        // The entry to continue from must exist in this conversation.
        input.parentEntryId?.let { parentId ->
            if (store.entry(conversationId, parentId) == null) {
                return rejected(
                    turnId,
                    "The entry to continue from does not exist in this conversation.",
                    RejectionReason.INVALID_PARENT_ENTRY,
                )
            }
        }
        val state = store.state(conversationId)
        val requestContext = TurnContext(
            agentName = config.name,
            conversationId = conversationId,
            turnId = turnId,
            scope = input.scope,
            userMessage = input.text,
            metadata = input.metadata,
        )
        // Enriched metadata feeds both the turn context and skill selection. The raw input
        // metadata is not used past this point.
        val metadata = enrich(requestContext)
        val context = requestContext.copy(metadata = metadata)
        // The guard inspects and reports findings in every mode but IGNORE. Only a BLOCKED finding
        // under REJECT stops the turn.
        config.guard?.let { guard ->
            if (guard.policy.userInput != UserInputAction.IGNORE) {
                val content = UntrustedContent(input.text, ContentOrigin.USER_INPUT, "user")
                val finding = guard.inspect(content)
                reportInjection(events, conversationId, turnId, ContentOrigin.USER_INPUT, "user", finding)
                if (
                    finding.risk == InjectionRisk.BLOCKED &&
                        guard.policy.userInput == UserInputAction.REJECT
                ) {
                    return rejected(
                        turnId,
                        "The message was rejected by the prompt-injection policy.",
                        RejectionReason.INJECTION_BLOCKED,
                    )
                }
            }
        }
        val selected = config.skillSelector.select(SkillSelectionContext(
            agentName = config.name,
            conversationId = conversationId,
            scope = input.scope,
            userMessage = input.text,
            activeSkills = state.activeSkills,
            availableSkills = config.catalog.all(),
            metadata = metadata,
        ))
        val normalized = compiler.normalize(selected)
        val resolved = context.copy(selectedSkills = normalized)
        val withheld = hiddenTools(resolved)
        val (afterSelector, nativeSearch) = firstCut(resolved, withheld, input)
        // Sorted and de-duplicated, so the stored list does not depend on the order tools were cut
        // in.
        val hidden = (withheld + afterSelector).distinct().sorted()
        // With tool search configured, tools left after the first cut and not
        // withheld are deferred for search.
        val deferred = if (config.toolSearch == null) emptyList()
        else afterSelector.filterNot { it in withheld }.distinct()
        val sections = contributeSections(resolved)
        val (contextLines, bridgeInjected) = contributeContext(resolved)
        val attachments =
            when (val checked = uploads.check(input.attachments, input.scope)) {
                is UploadedAttachments.Outcome.Invalid ->
                    return rejected(turnId, checked.reason, RejectionReason.INVALID_ATTACHMENT)
                is UploadedAttachments.Outcome.Ready -> checked.attachments
            }
        media.check(attachments)?.let { reason ->
            return rejected(turnId, reason, RejectionReason.INVALID_ATTACHMENT)
        }
        val intake =
            when (
                val read = readDocuments(input, attachments, resolved, hidden, deferred, nativeSearch)
            ) {
                is DocumentIntake.Outcome.Invalid ->
                    return rejected(turnId, read.reason, RejectionReason.INVALID_ATTACHMENT)
                is DocumentIntake.Outcome.Ready -> read
            }

        // Host admission control, open when none is configured. Runs after document
        // intake and before media description; a rejection returns before the turn
        // is written.
        config.turnAdmission?.let { admission ->
            val decision = admission.admit(resolved)
            if (decision is TurnAdmissionDecision.Reject) {
                return rejected(turnId, decision.reason, RejectionReason.NOT_ADMITTED)
            }
        }

        // Description runs after admission, so a turn that is not admitted never spends work on
        // describing media.
        val described =
            when (val seen = describe(intake.attachments, conversationId, turnId, input.scope)) {
                is MediaIntake.Outcome.Invalid -> {
                    // Rejected before the turn is written; the spent usage still settles.
                    val result =
                        TurnResult(
                            turnId = turnId,
                            conversationId = conversationId,
                            verdict = CompletionVerdict.REJECTED,
                            reply = "",
                            usage = meter.usage,
                            failure = seen.reason,
                            rejectionReason = RejectionReason.INVALID_ATTACHMENT,
                        )
                    // Unlike the earlier rejections, usage may already have been spent here, so a
                    // rejected result is settled before returning.
                    settleUnrun(result)
                    return rejected(
                        turnId,
                        seen.reason,
                        RejectionReason.INVALID_ATTACHMENT,
                    )
                }
                is MediaIntake.Outcome.Ready -> seen
            }

        // The message is built before the claim, so a lost claim can hand it to resume.
        val userMessage =
            UserMessage(
                text = input.text,
                attachments = intake.attachments,
                documents = intake.documents,
                mediaDescriptions = described.descriptions,
            )
        // The turn is marked tainted if the bridge, documents or media descriptions injected
        // content.
        val bridgeTainted = bridgeInjected || intake.tainted || described.tainted
        var record =
            TurnRecord(
                turnId = turnId,
                conversationId = conversationId,
                requestId = input.requestId,
                requestDigest = digest,
                agentName = config.name,
                scope = input.scope,
                status = TurnStatus.RUNNING,
                parentEntryId = input.parentEntryId,
                userEntryId = TurnIds.newUserEntry(turnId),
                sections = sections,
                contextSections = contextLines,
                selectedSkills = normalized.sorted(),
                hiddenTools = hidden,
                bridgeInjected = bridgeTainted,
                metadata = metadata,
                model = input.model,
                startedAt = config.clock.instant(),
                reasoningEffort = input.reasoningEffort,
                deferredTools = deferred,
                toolSearchInjected = nativeSearch && deferred.isNotEmpty(),
                usage = meter.usage.takeIf { it != TokenUsage.ZERO },
            )
        // The title comes from the text, else from the first named attachment.
        val activity =
            ConversationActivity(
                scopeKey = Memory.scopeKey(input.scope),
                title =
                    ConversationActivity.titleOf(input.text)
                        ?: input.attachments.firstNotNullOfOrNull { it.name }
                            ?.let(ConversationActivity::titleOf),
            )
        val staleBefore = record.startedAt.minus(config.limits.staleTurnAfter)
        // The claim is made in one store call. A running turn that started before staleBefore is
        // treated as stale. For example, a start at 10:00 with a 15-minute staleTurnAfter gives
        // 9:45.
        return when (val claimed = store.beginTurn(record, staleBefore, activity)) {
            is TurnClaim.Existing -> {
                val started = resume(claimed.turn, digest, input, record.startedAt, userMessage)
                if (started.status == BeginStatus.STARTED) {
                    return started
                }
                // Not started by this request: the spent usage still settles.
                settleSpent(turnId, conversationId, meter)
                if (started.status == BeginStatus.COMPLETED) {
                    // Only a completed turn's result is settled here. Other non-started outcomes
                    // return as they are.
                    started.result?.let { settleUnrun(it) }
                }
                started
            }
            is TurnClaim.Busy -> {
                // Another turn holds the conversation.
                val reason =
                    "The conversation is busy with another request (${claimed.activeTurnId})."
                val result =
                    TurnResult(
                        turnId = turnId,
                        conversationId = conversationId,
                        verdict = CompletionVerdict.REJECTED,
                        reply = "",
                        usage = meter.usage,
                        failure = reason,
                        rejectionReason = RejectionReason.CONVERSATION_BUSY,
                    )
                // The busy rejection still settles the usage spent before the claim.
                settleUnrun(result)
                rejected(turnId, reason, RejectionReason.CONVERSATION_BUSY)
            }
            is TurnClaim.Started -> {
                record = claimed.turn
                // If the user entry cannot be written, the claimed turn would otherwise stay
                // RUNNING and block the conversation until it goes stale.
                try {
                    appendUserEntry(record, input, userMessage)
                } catch (error: Throwable) {
                    // The turn is released unless it may be resumed while running
                    // or the write was cancelled.
                    if (
                        !input.resumeRunning &&
                        error !is CancellationException
                    ) {
                        release(record, error)
                    }
                    // The original error is rethrown after any release, so the caller still sees
                    // the failure.
                    throw error
                }
                // Start is announced only after the user entry is stored.
                announceStart(record, input)
                started(record)
            }
        }
    }
}
