/*
 * Admits one turn of a conversation. A request whose turn id is already stored is reconciled with
 * that turn. Any other request passes through these steps before the store is asked to claim the
 * conversation with a RUNNING record: parent-entry validation, metadata enrichment, user-input
 * screening, skill and tool selection, prompt and context gathering, attachment and document
 * intake, host admission and media description. Every failed check returns a REJECTED output
 * before the store is called, and only the later rejections and repeated claims settle with the
 * configured turn admission. A UsageMeter sits in the coroutine context for the whole of begin,
 * and its total travels with the output. Once the claim succeeds, the user entry is appended, a
 * TurnStarted event is emitted and the caller receives the limits it needs to run the turn.
 */
package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.execution.BeginStatus
import com.altatix.aiagent.execution.BeginTurnOutput
import com.altatix.aiagent.execution.TurnInput
import com.altatix.aiagent.guard.ContentOrigin
import com.altatix.aiagent.guard.InjectionGuard
import com.altatix.aiagent.guard.InjectionRisk
import com.altatix.aiagent.guard.InjectionVerdict
import com.altatix.aiagent.guard.UntrustedContent
import com.altatix.aiagent.guard.UserInputAction
import com.altatix.aiagent.internal.TurnIds
import com.altatix.aiagent.internal.attachment.MediaIntake
import com.altatix.aiagent.internal.attachment.UploadedAttachments
import com.altatix.aiagent.internal.document.DocumentIntake
import com.altatix.aiagent.internal.model.PdfSupport
import com.altatix.aiagent.internal.prompt.PromptComposer
import com.altatix.aiagent.internal.skill.SurfaceCompiler
import com.altatix.aiagent.internal.tool.SearchToolSelector
import com.altatix.aiagent.memory.Memory
import com.altatix.aiagent.message.Attachment
import com.altatix.aiagent.message.DocumentText
import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelPurpose
import com.altatix.aiagent.model.ModelRoute
import com.altatix.aiagent.model.RouteRequest
import com.altatix.aiagent.prompt.ContextBlock
import com.altatix.aiagent.prompt.FailurePolicy
import com.altatix.aiagent.prompt.PromptSection
import com.altatix.aiagent.skill.SkillSelectionContext
import com.altatix.aiagent.store.ConversationActivity
import com.altatix.aiagent.store.ConversationEntry
import com.altatix.aiagent.store.ConversationStore
import com.altatix.aiagent.store.TurnClaim
import com.altatix.aiagent.store.TurnRecord
import com.altatix.aiagent.store.TurnStatus
import com.altatix.aiagent.telemetry.ContentCapture
import com.altatix.aiagent.tool.ToolSelectionContext
import com.altatix.aiagent.turn.AgentScope
import com.altatix.aiagent.turn.CompletionVerdict
import com.altatix.aiagent.turn.RejectionReason
import com.altatix.aiagent.turn.TurnAdmissionDecision
import com.altatix.aiagent.turn.TurnContext
import com.altatix.aiagent.turn.TurnEnricher
import com.altatix.aiagent.turn.TurnResult
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * Returned when the stored turn with this id belongs to another agent, user or tenant.
 */
private const val REQUEST_ID_TAKEN = "This request id is already in use. Use a new request id."

/**
 * Used by firstCut to warn when the routed model's native tool-search support cannot be
 * determined.
 */
private val LOGGER = LoggerFactory.getLogger(TurnStarter::class.java)

/**
 * The compiler normalizes selected skills and compiles tool surfaces, both to list selector
 * candidates and to count offered tools for model routing.
 */
internal class TurnStarter(private val config: AgentConfig, private val compiler: SurfaceCompiler) {

  private val store = config.conversations
  private val events = config.events
  // This single instance is handed to both the document intake and the media intake below.
  private val uploads = UploadedAttachments(config.attachments, config.documents)
  private val documents = DocumentIntake(config.documents, config.guard, uploads)
  private val media = MediaIntake(config, uploads)

  // The meter is in the coroutine context only while begin runs. A COMPLETED output carries the
  // stored turn's result untouched. Every other output gets the meter's total added to the usage
  // it already has. For example, a resumed running turn with a startUsage of 120 tokens and 30
  // metered now reports 150.
  suspend fun beginTurn(input: TurnInput): BeginTurnOutput {
    val meter = UsageMeter()
    val output = withContext(meter) { begin(input, meter) }
    return if (output.status == BeginStatus.COMPLETED) {
      output
    } else {
      output.copy(usage = output.usage + meter.usage)
    }
  }

    // ========== Turn start ==========

    private suspend fun begin(input: TurnInput, meter: UsageMeter): BeginTurnOutput {
        val conversationId = input.conversationId
        // The turn id is computed from the conversation and request id, and the digest from the
        // input. A stored turn under that id is handed to resume, which compares owner, digest and
        // status.
        val turnId = TurnIds.turn(conversationId, input.requestId)
        val digest = TurnIds.requestDigest(input)
        // A repeat returns here, before the parent check, enrichment, screening or selection, so a
        // retry repeats none of those steps.
        store.findTurn(conversationId, turnId)?.let { existing ->
            return resume(existing, digest, input, config.clock.instant())
        }

        // The entry to continue from must exist in this conversation.
        input.parentEntryId?.let { parentId ->
            if (store.entry(conversationId, parentId) == null) {
                // Nothing is written and no admission is settled on this rejection, nor on the
                // others before media description.
                return rejected(
                    turnId,
                    "The entry to continue from does not exist in this conversation.",
                    RejectionReason.INVALID_PARENT_ENTRY,
                )
            }
        }
        // Only the conversation's previously active skills are read from this state, as input to
        // skill selection.
        val state = store.state(conversationId)
        // Enrichers see the caller's metadata in this context; skill selection and everything
        // after it use the enriched copy.
        val requestContext = TurnContext(
            agentName = config.name,
            conversationId = conversationId,
            turnId = turnId,
            scope = input.scope,
            userText = input.text,
            metadata = input.metadata,
        )
        val metadata = enrich(requestContext)
        val context = requestContext.copy(metadata = metadata)
        // With a guard and a user-input action other than IGNORE, the text is inspected and the
        // finding is reported whatever its risk. Only a BLOCKED finding under REJECT stops the
        // turn; other actions let it continue.
        config.guard?.let { guard ->
            if (guard.policy.userInput != UserInputAction.IGNORE) {
                val content = UntrustedContent(input.text, ContentOrigin.USER_INPUT, "user")
                val finding = guard.inspect(content)
                events.reportInjection(conversationId, turnId, ContentOrigin.USER_INPUT, "user", finding)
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
        // Selection sees the full catalog, the skills active in the conversation state and the
        // enriched metadata. The compiler then normalizes its choice into the turn's active
        // skills.
        val selected = config.skillSelector.select(SkillSelectionContext(
            agentName = config.name,
            conversationId = conversationId,
            scope = input.scope,
            userText = input.text,
            previouslyActive = state.activeSkills,
            catalog = config.catalog.all(),
            metadata = metadata,
        ))
        val normalized = compiler.normalize(selected)
        val resolved = context.copy(activeSkills = normalized)
        // withheld holds the tools some visibility stage hides. firstCut returns the names it
        // takes off the surface, and whether the routed model searches deferred tools itself.
        val withheld = hiddenTools(resolved)
        val (afterSelector, nativeSearch) = firstCut(resolved, withheld, input)
        // Both lists end up hidden. For example, withheld [b] and afterSelector [c, b] give [b,
        // c]. With tool search configured, the cut names that are not withheld also become
        // searchable, so such a tool is both hidden and searchable.
        val hidden = (withheld + afterSelector).distinct().sorted()
        // With tool search configured, tools left after the first cut and not
        // withheld are deferred for search.
        val deferred = if (config.toolSearch == null) emptyList()
        else afterSelector.filterNot { it in withheld }.distinct()
        val sections = contributeSections(resolved)
        // The flag is true when a flagged untrusted block was not handled by line withholding, and
        // it feeds the turn's tainted mark.
        val (contextLines, bridgeInjected) = contributeContext(resolved)
        // The Ready list, not the raw input, feeds the media check and document reading that
        // follow.
        val attachments =
            when (val checked = uploads.check(input.attachments, input.scope)) {
                is UploadedAttachments.Outcome.Invalid ->
                    return rejected(turnId, checked.reason, RejectionReason.INVALID_ATTACHMENT)
                is UploadedAttachments.Outcome.Ready -> checked.attachments
            }
        // A non-null result is the rejection reason.
        media.check(attachments)?.let { reason ->
            return rejected(turnId, reason, RejectionReason.INVALID_ATTACHMENT)
        }
        // Hidden and deferred names and the native flag are passed so that PDF support is judged
        // against the same tool surface the turn will offer.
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
            // The admission sees the resolved context, with enriched metadata and normalized
            // active skills.
            if (decision is TurnAdmissionDecision.Reject) {
                return rejected(turnId, decision.reason, RejectionReason.NOT_ADMITTED)
            }
        }

        // Media description runs on the attachments left after document intake. It is the last
        // check that can reject before the store is called.
        val described =
            when (val seen = describe(intake.attachments, conversationId, turnId, input.scope)) {
                is MediaIntake.Outcome.Invalid -> {
                    // Rejected before the turn is written; the spent usage still settles.
                    val result =
                        TurnResult(
                            turnId = turnId,
                            conversationId = conversationId,
                            verdict = CompletionVerdict.REJECTED,
                            text = "",
                            usage = meter.usage,
                            error = seen.reason,
                            rejection = RejectionReason.INVALID_ATTACHMENT,
                        )
                    // Unlike the earlier rejections, this one settles a result carrying
                    // meter.usage, so the admission sees the tokens spent so far. beginTurn also
                    // adds that usage to the output.
                    settleUnrun(result)
                    return rejected(
                        turnId,
                        seen.reason,
                        RejectionReason.INVALID_ATTACHMENT,
                    )
                }
                is MediaIntake.Outcome.Ready -> seen
            }

        // The raw text is combined with intake's attachments and document texts and the media
        // descriptions. This message is reused on the Started path and when resuming a running
        // turn, so documents are not read again there.
        val userMessage =
            UserMessage(
                text = input.text,
                attachments = intake.attachments,
                documents = intake.documents,
                descriptions = described.descriptions,
            )
        // Any flagged context, document or media content marks the whole turn tainted, and
        // started() passes the mark to the caller.
        val tainted = bridgeInjected || intake.tainted || described.tainted
        // This is a var because the store's claimed copy replaces it. startUsage stays null when
        // nothing was metered. nativeSearch is recorded true only with deferred tools, so a
        // native-capable model with no deferred tools records false.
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
                promptSections = sections,
                context = contextLines,
                activeSkills = normalized.sorted(),
                hiddenTools = hidden,
                tainted = tainted,
                metadata = metadata,
                model = input.model,
                startedAt = config.clock.instant(),
                reasoningEffort = input.reasoningEffort,
                searchableTools = deferred,
                nativeSearch = nativeSearch && deferred.isNotEmpty(),
                startUsage = meter.usage.takeIf { it != TokenUsage.ZERO },
            )
        // The title comes from the text, else from the first named attachment.
        val activity =
            ConversationActivity(
                ownerKey = Memory.scopeKey(input.scope),
                title =
                    ConversationActivity.titleOf(input.text)
                        ?: input.attachments.firstNotNullOfOrNull { it.name }
                            ?.let(ConversationActivity::titleOf),
            )
        // This is the stale cut-off given to the store. With a staleTurnAfter of 10 minutes, it is
        // 10 minutes before this record's startedAt.
        val staleBefore = record.startedAt.minus(config.limits.staleTurnAfter)
        return when (val claimed = store.beginTurn(record, staleBefore, activity)) {
            is TurnClaim.Existing -> {
                // The store already holds this turn id, so resume runs with the prepared message,
                // using this record's start time as now.
                val started = resume(claimed.turn, digest, input, record.startedAt, userMessage)
                if (started.status == BeginStatus.STARTED) {
                    return started
                }
                // Not started by this request: the spent usage still settles.
                settleSpent(turnId, conversationId, meter)
                // A COMPLETED outcome also settles the stored result after the spent tokens. A
                // REJECTED one, such as a reused request id with another message, settles only the
                // tokens.
                if (started.status == BeginStatus.COMPLETED) {
                    started.result?.let { settleUnrun(it) }
                }
                started
            }
            is TurnClaim.Busy -> {
                // Another turn holds the conversation.
                val reason =
                    "The conversation is busy with another request (${claimed.activeTurnId})."
                // This is settled like an unrun turn with the tokens spent so far, and the reason
                // names the conversation's active turn id.
                val result =
                    TurnResult(
                        turnId = turnId,
                        conversationId = conversationId,
                        verdict = CompletionVerdict.REJECTED,
                        text = "",
                        usage = meter.usage,
                        error = reason,
                        rejection = RejectionReason.CONVERSATION_BUSY,
                    )
                settleUnrun(result)
                rejected(turnId, reason, RejectionReason.CONVERSATION_BUSY)
            }
            is TurnClaim.Started -> {
                // From here on, the store's copy of the record is used.
                record = claimed.turn
                try {
                    // A failure here would leave a claimed turn without its user entry. The error
                    // reaches the caller whether or not the turn is released.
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
                    throw error
                }
                // The TurnStarted event follows the append, so it is emitted only once the user
                // entry is stored.
                announceStart(record, input)
                started(record)
            }
        }
    }

    /**
     * Records a crashed turn as failed and then settles its admission.
     * Best-effort: if the failed turn cannot be written, the failure is swallowed and nothing is settled.
     */
    private suspend fun release(
        turn: TurnRecord,
        error: Throwable,
    ) {
        // The result is CRASHED, with a user-facing message built from the error. The stored turn
        // becomes FAILED with no head entry.
        val result =
            TurnResult(
                turnId = turn.turnId,
                conversationId = turn.conversationId,
                verdict = CompletionVerdict.CRASHED,
                text = "",
                error = Failures.userMessage(error),
            )
        try {
            // NonCancellable keeps the completion write going even if the calling coroutine is
            // cancelled meanwhile.
            withContext(NonCancellable) {
                store.completeTurn(
                    conversationId = turn.conversationId,
                    turnId = turn.turnId,
                    status = TurnStatus.FAILED,
                    result = result,
                    headEntryId = null,
                    activeSkills = turn.activeSkills.toSet(),
                    completedAt = config.clock.instant(),
                )
            }
        } catch (cause: Exception) {
            // The store write failed; give up quietly.
            return
        }
        // This is reached only after the FAILED write succeeded.
        settleUnrun(result)
    }

    private suspend fun announceStart(
        turn: TurnRecord,
        input: TurnInput,
    ) {
        // User text goes into the event only when the capture policy includes IO. Active skills
        // and metadata come from the stored record.
        events.emit(
            AgentEvent.TurnStarted(
                conversationId = turn.conversationId,
                turnId = turn.turnId,
                agentName = config.name,
                activeSkills = turn.activeSkills,
                scope = turn.scope,
                userText = if (config.capture.includes(ContentCapture.IO)) input.text else null,
                metadata = turn.metadata,
            ),
        )
    }

    /**
     * Settles the admission of a turn that ended without running. Best-effort: a settlement failure is logged, not
     * surfaced; cancellation still propagates.
     */
    private suspend fun settleUnrun(result: TurnResult) {
        // Without turn admission there is nothing to settle. CancellationException is caught first
        // because it is itself an Exception and would otherwise be logged and swallowed.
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
        // Without turn admission, no usage is reported.
        val budget = config.turnAdmission ?: return
        // No tokens were used, so there is nothing to settle.
        if (meter.usage.totalTokens == 0) return
        try {
            // The meter's running total at this moment is reported as one amount.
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
                // takeOver and the first resume call in begin pass no prepared message, so they
                // reach this branch.
                documents.hasDocuments(input.attachments) || media.describes(input.attachments) -> {
                    val entry = store.entry(turn.conversationId, turn.userEntryId)
                    if (entry != null) {
                        // This plain message is still appended below under the turn's existing
                        // user entry id.
                        UserMessage(input.text, input.attachments)
                    } else {
                        repair(turn, input)
                    }
                }
                else -> UserMessage(input.text, input.attachments)
            }
        // The entry's id, parent and createdAt all come from the turn record, so appending again
        // for the same turn produces the same id and timestamp.
        store.append(
            ConversationEntry(
                id = turn.userEntryId,
                conversationId = turn.conversationId,
                parentId = turn.parentEntryId,
                turnId = turn.turnId,
                message = message,
                createdAt = turn.startedAt,
            ),
        )
    }

    //
    // Checks a begin request against its stored turn and prepares the user message
    // from the request's text, attachments and documents.
    /**
     * Rebuilds the user message of an existing turn by reading its documents again.
     * If they can no longer be read, only the image and audio attachments are kept
     * and a note with the reason takes the documents' place.
     */
    private suspend fun repair(turn: TurnRecord, input: TurnInput): UserMessage {
        // The re-read passes UNKNOWN PDF support and no report callback.
        val again = documents.read(input.attachments, input.scope, pdfSupport = { PdfSupport.UNKNOWN })
        val read = when (again) {
            is DocumentIntake.Outcome.Ready -> again
            is DocumentIntake.Outcome.Invalid -> DocumentIntake.Outcome.Ready(
                input.attachments.filter {
                    // For example, if a PDF and a PNG can no longer be read, only the PNG is kept
                    // and the note stands in for the PDF's text. Tainted is false on this
                    // fallback.
                    it.mimeType.startsWith("image/") || it.mimeType.startsWith("audio/")
                },
                listOf(
                    DocumentText(
                        null,
                        "text/plain",
                        "[the attached documents could not be read again: " +
                            again.reason + "]",
                    ),
                ),
                tainted = false,
            )
        }
        // A description failure here yields no descriptions instead of a rejection.
        val description = describe(read.attachments, turn.conversationId, turn.turnId, input.scope)
        val descriptions = (description as? MediaIntake.Outcome.Ready)?.descriptions ?: emptyList()
        return UserMessage(
            input.text,
            read.attachments,
            read.documents,
            descriptions,
        )
    }

    /**
     * Describes the attachments' media and reports every injection verdict found
     * in them as coming from a document.
     */
    private suspend fun describe(
        attachments: List<Attachment>,
        conversationId: String,
        turnId: String,
        scope: AgentScope,
    ): MediaIntake.Outcome = media.describe(
        attachments,
        conversationId,
        turnId,
        scope,
    ) { source, verdict ->
        events.reportInjection(conversationId, turnId, ContentOrigin.DOCUMENT, source, verdict)
    }

    /**
     * Reads the request's documents, reporting injection verdicts found in them.
     * A turn without documents reads nothing and compiles no surface to size its
     * PDF support.
     */
    private suspend fun readDocuments(
        input: TurnInput,
        attachments: List<Attachment>,
        turn: TurnContext,
        hidden: List<String>,
        searchable: List<String>,
        nativeSearch: Boolean,
    ): DocumentIntake.Outcome {
        // The attachments pass through unchanged and the turn stays untainted.
        if (!documents.hasDocuments(attachments)) {
            return DocumentIntake.Outcome.Ready(attachments, emptyList(), tainted = false)
        }
        val report: suspend (String, InjectionVerdict) -> Unit = { source, verdict ->
            events.reportInjection(
                turn.conversationId,
                turn.turnId,
                ContentOrigin.DOCUMENT,
                source,
                verdict,
            )
        }
        // The pdfSupport lambda compiles the turn's surface with the same hidden and searchable
        // names to count offered tools. It then routes a MAIN request with that count, the scope
        // and the requested model, and derives PdfSupport from the chosen client. Any
        // non-cancellation failure gives UNKNOWN instead of failing intake.
        return documents.read(
            attachments,
            input.scope,
            report = report,
            pdfSupport = {
                try {
                    val tools = compiler.compile(
                        turn.activeSkills,
                        hidden,
                        searchable,
                        deferSearch = nativeSearch,
                    ).tools.size
                    PdfSupport.of(
                        config.router.resolve(RouteRequest(ModelPurpose.MAIN, tools, input.scope, input.model)).client,
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    PdfSupport.UNKNOWN
                }
            },
        )
    }

    /** Reconciles a repeated write against the durable turn. */
    private suspend fun resume(
        turn: TurnRecord,
        digest: String,
        input: TurnInput,
        now: Instant,
        prepared: UserMessage? = null,
    ): BeginTurnOutput = when {
        // The checks run in order: owner first, then digest, then the stored status.
        !sameOwner(turn, input) -> rejected(
            turn.turnId,
            REQUEST_ID_TAKEN,
            RejectionReason.REQUEST_ID_REUSED,
        )
        turn.requestDigest != digest -> rejected(
            turn.turnId,
            "This request id was already used with a different message. Use a new request id.",
            RejectionReason.REQUEST_ID_REUSED,
        )
        // Resuming a RUNNING turn appends the user entry, prepared or rebuilt, but emits no
        // TurnStarted event. Usage starts from the record's startUsage, and beginTurn adds this
        // request's metered tokens to it.
        turn.status == TurnStatus.RUNNING && input.resumeRunning -> {
            appendUserEntry(turn, input, prepared)
            started(turn).copy(
                usage = turn.startUsage ?: TokenUsage.ZERO,
            )
        }
        // A running turn the caller did not ask to resume can only be taken over once stale. Any
        // other status shows the stored outcome.
        turn.status == TurnStatus.RUNNING -> takeOver(turn, input, now)
        else -> completed(turn)
    }

    /** Re-run an existing turn: take over a stale one, or show its completed outcome. */
    private suspend fun takeOver(turn: TurnRecord, input: TurnInput, now: Instant): BeginTurnOutput {
        // For example, with a staleTurnAfter of 5 minutes, a turn started 7 minutes before now is
        // stale and one started 3 minutes before is not.
        val staleBefore = now.minus(config.limits.staleTurnAfter)
        if (turn.startedAt.isBefore(staleBefore)) {
            // A non-null record means the reclaim succeeded. The taken turn gets its user entry,
            // rebuilt if needed, and a TurnStarted event.
            val taken = store.reclaimTurn(turn.conversationId, turn.turnId, staleBefore, now)
            if (taken != null) {
                appendUserEntry(taken, input)
                announceStart(taken, input)
                return started(taken)
            }
            // reclaim failed (it finished or moved on); show the current state instead
            val current = store.findTurn(turn.conversationId, turn.turnId)
            // A turn that has vanished or is still running counts as in progress; a finished one
            // shows its result.
            return if (current == null || current.status == TurnStatus.RUNNING) {
                rejected(turn.turnId, "This request is already being processed.", RejectionReason.ALREADY_RUNNING)
            } else {
                completed(current)
            }
        }
        return rejected(turn.turnId, "This request is already being processed.", RejectionReason.ALREADY_RUNNING)
    }

    // A turn with no stored result is shown with abandonedResult instead.
    private fun completed(turn: TurnRecord): BeginTurnOutput = BeginTurnOutput(
        status = BeginStatus.COMPLETED,
        turnId = turn.turnId,
        result = turn.result ?: abandonedResult(turn.conversationId, turn.turnId),
    )

    // Hands the caller the run limits from config. remindAt is sorted, and maxUnlockedTools is 0
    // when tool search is not configured.
    private fun started(turn: TurnRecord): BeginTurnOutput = BeginTurnOutput(
        status = BeginStatus.STARTED,
        turnId = turn.turnId,
        userEntryId = turn.userEntryId,
        activeSkills = turn.activeSkills,
        tainted = turn.tainted,
        maxIterations = config.limits.maxIterations,
        maxToolCalls = config.limits.maxToolCalls,
        remindAt = config.limits.repeat.remindAt.sorted(),
        stopAt = config.limits.repeat.stopAt,
        compactionEnabled = config.compactor != null,
        maxUnlockedTools = config.toolSearch?.maxUnlocked ?: 0,
    )

    /** True when [turn] belongs to the same agent, user, and tenant as the caller. */
    private fun sameOwner(turn: TurnRecord, input: TurnInput): Boolean =
        turn.agentName == config.name &&
            turn.scope.userId == input.scope.userId &&
            turn.scope.tenantId == input.scope.tenantId

    // No usage is set here; beginTurn adds the meter's total to every rejected output.
    private fun rejected(turnId: String, reason: String, rejection: RejectionReason): BeginTurnOutput =
        BeginTurnOutput(
            status = BeginStatus.REJECTED,
            turnId = turnId,
            reason = reason,
            rejection = rejection,
        )

    /**
     * Run the configured [com.altatix.aiagent.turn.TurnEnricher]s in order,
     * merging their metadata on top of the caller-provided turn metadata. An enricher's failure follows its own
     * [TurnEnricher.onFailure] and the final map is a fresh, immutable one.
     */
    private suspend fun enrich(turn: TurnContext): Map<String, String> {
        // Without enrichers, the caller's map is returned as it is.
        if (config.enrichers.isEmpty()) return turn.metadata
        // The merge keeps insertion order. Each enricher sees what earlier ones added, and its
        // keys overwrite. For example, with caller {a=1}, the first enricher returns {b=2}, the
        // second sees {a=1, b=2} and returns {a=3}, giving {a=3, b=2}. A skipped failure merges
        // nothing.
        val merged = LinkedHashMap<String, String>(turn.metadata)
        for (enricher in config.enrichers) {
            optional(enricher.onFailure, what = "turn enricher '${enricher.id}'") { enricher.enrichTurn(turn, merged) }
                ?.let(merged::putAll)
        }
        return merged.toMap()
    }

    /**
     * Sorted names of the tools that at least one [com.altatix.aiagent.tool.ToolVisibility] stage hides for this turn.
     * A stage that fails counts as hiding the tool.
     */
    private suspend fun hiddenTools(turn: TurnContext): List<String> {
        if (config.toolVisibility.isEmpty()) return emptyList()
        // Only registered tools are judged. all stops at the first stage that returns false or
        // throws, so later stages are not asked about that tool.
        return config.tools.all
            .filterNot { tool ->
                config.toolVisibility.all { stage ->
                    try {
                        stage.visible(tool.spec, turn)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        false
                    }
                }
            }
            .map { it.spec.name }
            .sorted()
    }

    // Returns the names to withhold, plus whether any are native-deferred
    private suspend fun firstCut(
        turn: TurnContext,
        withheld: List<String>,
        input: TurnInput,
    ): Pair<List<String>, Boolean> {
        // Without tool search, the plain selector's cut applies and native search is off.
        val search = config.toolSearch ?: return unselected(turn, withheld) to false
        // A SearchToolSelector tries to defer every registered tool that is neither withheld nor
        // always offered. Any other selector cuts what it did not select.
        val searchSelector = config.toolSelector is SearchToolSelector
        val cut = if (searchSelector) deferAll(turn, withheld, search) else unselected(turn, withheld)
        return when {
            cut.isNotEmpty() -> {
                val native =
                    try {
                        // The cut names are passed as both hidden and searchable, so the tool
                        // count used for routing matches a surface with the cut deferred.
                        val surface = compiler.compile(turn.activeSkills, withheld + cut, cut, emptyList(), true)
                        val route =
                            config.router.resolve(
                                RouteRequest(ModelPurpose.MAIN, surface.tools.size, input.scope, input.model),
                            )
                        route.client.supportsDeferredTools
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        LOGGER.warn(
                            "Turn {} cannot tell whether its model searches tools natively; it uses search_tools",
                            turn.turnId,
                            error,
                        )
                        false
                    }
                // With a non-empty cut, native support keeps the cut deferred natively. Otherwise
                // a search selector falls back to plain selection, and another selector's cut
                // stays for search_tools.
                if (native) cut to true else if (searchSelector) unselected(turn, withheld) to false else cut to false
            }
            // A plain selector with an empty cut withholds nothing.
            !searchSelector -> cut to false
            // A search selector whose deferral found nothing falls back to plain selection
            else -> unselected(turn, withheld) to false
        }
    }

    private fun deferAll(
        turn: TurnContext,
        withheld: List<String>,
        search: ToolSearchSettings,
    ): List<String> {
        // Deferable names come from every registered tool that is not withheld, not only those on
        // the compiled surface.
        val deferable = config.tools.all.map { it.spec.name }.filterNot { it in withheld }
        val surface = compiler.compile(turn.activeSkills, withheld)
        val visible = surface.tools.count { config.tools.find(it.spec.name) != null }
        // For example, with minCandidates at 10 and 8 registered tools on the surface, nothing is
        // deferred, and firstCut falls back to plain selection.
        if (visible < search.minCandidates) return emptyList()
        // Tools listed in search.always stay offered in full.
        return deferable.filterNot { it in search.always }
    }

    private suspend fun unselected(
        turn: TurnContext,
        hidden: List<String>,
    ): List<String> {
        // Without a selector, nothing is cut.
        val selector = config.toolSelector ?: return emptyList()
        val surface = compiler.compile(turn.activeSkills, hidden)
        // Only surface tools found in config.tools are candidates, so no other tool on the surface
        // is ever cut.
        val candidates = surface.tools.filter { config.tools.find(it.spec.name) != null }.map { it.spec }
        if (candidates.isEmpty()) return emptyList()

        val started = System.nanoTime()
        val selected =
            try {
                val context =
                    ToolSelectionContext(turn, candidates, config.router) { route -> observedClientFor(turn, route) }
                selector.select(context)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failing selector cuts nothing, so every candidate stays offered.
                null
            }
        if (selected == null) return emptyList()

        val candidateNames = candidates.map { it.name }
        // The event lists the kept names in candidate order, the candidate count and the elapsed
        // milliseconds.
        events.emit(
            AgentEvent.ToolsSelected(
                turn.conversationId,
                turn.turnId,
                candidateNames.filter { it in selected },
                candidateNames.size,
                (System.nanoTime() - started) / 1_000_000,
            ),
        )
        // For example, candidates [a, b, c] with selection {a, z} emit [a] and cut [b, c]; z is
        // ignored.
        return candidateNames.filterNot { it in selected }
    }

    //
    // Gathers prompt sections and context blocks from the configured contributors and screens
    // untrusted context.
    private suspend fun contributeSections(turn: TurnContext): List<PromptSection> =
        config.promptContributors.flatMap { contributor ->
            optional(contributor.onFailure, "prompt contributor '${contributor.id}'") {
                // Sections keep contributor order. Under a non-FAIL policy a failing contributor
                // adds none, while FAIL aborts begin with an IllegalStateException.
                contributor.contribute(turn)
            }.orEmpty()
        }

    private suspend fun contributeContext(turn: TurnContext): Pair<List<String>, Boolean> {
        val guard = config.guard
        val blocks = mutableListOf<String>()
        var tainted = false
        // These caps count only untrusted blocks that were kept, measured by their raw content
        // length rather than by the screened text.
        var untrustedBlocks = 0
        var untrustedChars = 0
        for (contributor in config.contextContributors) {
            val contributed = optional(contributor.onFailure, "context contributor '${contributor.id}'") {
                contributor.contribute(turn)
            } ?: continue
            for (block in contributed) {
                if (block.content.isBlank()) continue
                // The limit check comes before screening and uses continue, so a later, smaller
                // block may still fit. For example, with maxContextChars at 1000 and 900 used, a
                // 200-character block is dropped and a following 50-character one is kept.
                if (!block.trusted && guard != null) {
                    // Untrusted blocks beyond the guard's limits are dropped.
                    if (untrustedBlocks >= guard.policy.maxContextBlocks ||
                        untrustedChars + block.content.length > guard.policy.maxContextChars
                    ) {
                        continue
                    }
                    val source = "context:${block.label}"
                    val untrustedContent = UntrustedContent(block.content, ContentOrigin.CONTEXT, source)
                    // Screening yields text, a verdict and a withheld flag. The verdict is
                    // reported for every screened block.
                    val screened = guard.screen(untrustedContent)
                    events.reportInjection(turn.conversationId, turn.turnId, ContentOrigin.CONTEXT, source, screened.verdict)
                    val safe: String? = when {
                        screened.verdict.risk == InjectionRisk.NONE -> screened.text
                        // For a block that opts into line withholding, flagged lines are removed
                        // and the turn is not marked tainted. A null result drops the block.
                        block.withholdFlagged -> withholdFlaggedLines(block, source)
                        else -> {
                            // A flagged block marks the turn as tainted.
                            tainted = true
                            // A withheld screen result drops the block; otherwise the screened
                            // text is kept.
                            if (screened.withheld) null else screened.text
                        }
                    }
                    if (safe == null) continue
                    untrustedBlocks++
                    untrustedChars += block.content.length
                    // The block is rendered with the screened or line-filtered text in place of
                    // its raw content.
                    blocks += PromptComposer.render(block, safe)
                } else {
                    // Trusted blocks, or any block without a guard, are included as-is.
                    blocks += PromptComposer.render(block)
                }
            }
        }
        return blocks to tainted
    }

    /**
     * Removes any context lines that look like instructions aimed at the model rather than
     * reference content. The remaining lines are fenced and followed by a note saying how many
     * were withheld. Returns null when there is no guard, when no line was flagged, or when no
     * line is left.
     */
    private suspend fun withholdFlaggedLines(block: ContextBlock, source: String): String? {
        // Without a guard, no line can be inspected.
        val guard = config.guard ?: return null
        // Blank lines are dropped before counting, and each remaining line is inspected on its
        // own.
        val lines = block.content.lines().filter { it.isNotBlank() }
        val kept = lines.filter { line ->
            guard.inspect(UntrustedContent(line, ContentOrigin.CONTEXT, source))
                .risk == InjectionRisk.NONE
        }

        // A null here makes contributeContext drop the whole block. That includes the case where
        // every line looked clean on its own.
        if (kept.isEmpty() || kept.size == lines.size) return null
        val withheld = lines.size - kept.size
        // For example, 5 lines with 2 flagged give the 3 kept lines, fenced, followed by a note
        // that 2 item(s) were withheld.
        val note = "[$withheld item(s) withheld: they appear to contain instructions aimed at the assistant]"
        return guard.fence(kept.joinToString("\n"), source) + "\n" + note
    }

    /**
     * Runs a step that is allowed to fail. With [FailurePolicy.FAIL] a failure is rethrown
     * wrapped in an [IllegalStateException]; with any other policy null is returned.
     * Cancellation is always rethrown.
     */
    private suspend fun <T> optional(
        policy: FailurePolicy,
        what: String,
        block: suspend () -> T,
    ): T? =
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // Only Exception subclasses reach this branch; Errors and other Throwables propagate
            // unchanged.
            if (policy == FailurePolicy.FAIL) {
                throw IllegalStateException(
                    "Required $what failed: ${failure.message}",
                    failure,
                )
            }
            null
        }

    /**
     * Wraps a resolved [ModelRoute]'s client so every model call is recorded under that route's
     * identity. Agent-scoped settings (capture policy, agent name, turn/conversation ids, scope)
     * still come from the bound config and turn.
     */
    private fun observedClientFor(
        turn: TurnContext,
        route: ModelRoute,
    ): ModelClient =
        ObservedModelClient(
            delegate = route.client,
            events = events,
            capture = config.capture,
            agentName = config.name,
            conversationId = turn.conversationId,
            turnId = turn.turnId,
            scope = turn.scope,
            route = route.name,
        )
}
