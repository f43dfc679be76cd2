package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.execution.BeginTurnOutput
import com.altatix.aiagent.execution.TurnInput
import com.altatix.aiagent.guard.ContentOrigin
import com.altatix.aiagent.guard.InjectionVerdict
import com.altatix.aiagent.internal.attachment.MediaIntake
import com.altatix.aiagent.internal.document.DocumentIntake
import com.altatix.aiagent.internal.model.PdfSupport
import com.altatix.aiagent.internal.skill.SurfaceCompiler
import com.altatix.aiagent.message.Attachment
import com.altatix.aiagent.message.DocumentText
import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.RouteRequest
import com.altatix.aiagent.store.TurnRecord
import com.altatix.aiagent.store.TurnStatus
import com.altatix.aiagent.turn.AgentScope
import com.altatix.aiagent.turn.RejectionReason
import com.altatix.aiagent.turn.TurnContext
import java.time.Instant
import java.util.concurrent.CancellationException

/**
 * Checks a begin request against its stored turn and prepares the user message
 * from the request's text, attachments and documents.
 * */
internal class TurnStarter(
    private val compiler: SurfaceCompiler,
    private val events: AgentEvents,
    private val config: AgentConfig,
) {
    private val documents = DocumentIntake(config)
    private val media = MediaIntake(config)

    /**
     * Rebuilds the user message of an existing turn by reading its documents again.
     * If they can no longer be read, only the image and audio attachments are kept
     * and a note with the reason takes the documents' place.
     */
    private suspend fun repair(turn: TurnRecord, input: TurnInput): UserMessage {
        // Repair never compiles a surface and always reads with UNKNOWN PDF support.
        val again = documents.read(input.attachments, input.scope, support = { PdfSupport.UNKNOWN })
        val read = when (again) {
            is DocumentIntake.Outcome.Ready -> again
            is DocumentIntake.Outcome.Invalid -> DocumentIntake.Outcome.Ready(
                input.attachments.filter {
                    // Only the "image/" and "audio/" MIME prefixes survive; any other attachment
                    // is dropped from the rebuilt message.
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
                demoted = false,
            )
        }
        val description = describe(read.attachments, turn.conversationId, turn.turnId, input.scope)
        // A description outcome other than Ready leaves the message without descriptions rather
        // than failing the repair.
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
        // Attachments pass through unchanged, and the support lambda never runs, so no compile or
        // routing happens.
        if (!documents.hasDocuments(attachments)) {
            return DocumentIntake.Outcome.Ready(attachments, emptyList(), demoted = false)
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
        return documents.read(
            attachments,
            input.scope,
            onInjection = report,
            support = {
                try {
                    // The tool count feeds the route request, so the resolved client, and with it
                    // the PDF support, can depend on how many tools the active skills expose.
                    val tools = compiler.compile(
                        turn.activeSkills,
                        hidden,
                        searchable,
                        nativeSearch = nativeSearch,
                    ).tools.size
                    PdfSupport.of(
                        config.router.resolve(RouteRequest("main", tools, input.scope, input.model)).client,
                    )
                } catch (error: CancellationException) {
                    // Cancellation must propagate; without this rethrow the generic catch below
                    // would turn a cancelled coroutine into an UNKNOWN PDF support.
                    throw error
                } catch (_: Exception) {
                    // Any failure while compiling the surface or resolving the route degrades to
                    // UNKNOWN instead of failing the document read.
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
        // Ownership is checked before the digest, so a request from another owner gets the same
        // message whatever its content.
        !sameOwner(turn, input) -> rejected(
            turn.turnId,
            "This request id is already in use. Use a new request id.",
            RejectionReason.REQUEST_ID_REUSED,
        )
        turn.requestDigest != digest -> rejected(
            turn.turnId,
            "This request id was already used with a different message. Use a new request id.",
            RejectionReason.REQUEST_ID_REUSED,
        )
        // Appending the entry to a running turn reports the turn's start usage, or ZERO when none
        // was recorded.
        turn.status == TurnStatus.RUNNING && input.resumeRunning -> {
            appendUserEntry(turn, input, prepared)
            started(turn).copy(
                startUsage = turn.startUsage ?: TokenUsage.ZERO,
            )
        }
        // Without resumeRunning, a running turn is taken over rather than continued.
        turn.status == TurnStatus.RUNNING -> takeOver(turn, input, now)
        else -> completed(turn)
    }

}
