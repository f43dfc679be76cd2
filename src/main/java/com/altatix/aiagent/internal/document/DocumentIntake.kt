package com.altatix.aiagent.internal.document

import com.altatix.aiagent.document.DocumentMode
import com.altatix.aiagent.document.DocumentOptions
import com.altatix.aiagent.document.DocumentTypes
import com.altatix.aiagent.guard.ContentOrigin
import com.altatix.aiagent.guard.InjectionGuard
import com.altatix.aiagent.guard.InjectionRisk
import com.altatix.aiagent.guard.InjectionVerdict
import com.altatix.aiagent.guard.UntrustedContent
import com.altatix.aiagent.internal.attachment.UploadedAttachments
import com.altatix.aiagent.internal.model.PdfSupport
import com.altatix.aiagent.message.Attachment
import com.altatix.aiagent.message.DocumentText
import com.altatix.aiagent.turn.AgentScope

import dev.langchain4j.data.document.DocumentParser

import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Reads the documents in an inbound message. Once it leaves here, a document is text (screened
 * when a guard is set), a native attachment that was already validated, or [Outcome.Invalid].
 *
 * Text from a file is screened in [screen]. Native PDF input reaches the model but is never
 * screened, so with a guard set it marks the result tainted.
 *
 * Parsing runs on a shared, bounded pool and is bounded in time.
 */
internal class DocumentIntake(
    private val options: DocumentOptions,
    private val guard: InjectionGuard?,
    private val uploads: UploadedAttachments? = null,
) {

    private val extractor = DocumentExtractor(options)

    /**
     * How the message's documents are handled. [Ready] carries the attachments to send to the
     * model, the extracted documents and whether any of them is untrusted; [Invalid] refuses the
     * request with a reason. Images and audio pass through untouched.
     */
    sealed interface Outcome {
        data class Ready(
            val attachments: List<Attachment>,
            val documents: List<DocumentText>,
            val tainted: Boolean,
        ) : Outcome
        data class Invalid(val reason: String) : Outcome
    }

    /**
     * Whether any attachment is a document, that is neither an image nor audio.
     */
    fun hasDocuments(attachments: List<Attachment>): Boolean = attachments.any { !it.isMedia }

    /**
     * Turns the message's documents into their input form. Documents this agent cannot read are
     * refused here, the refusal listing what it reads.
     *
     * @param report called with the injection screener's verdict for each document screened.
     *   Defaults to a no-op.
     */
    suspend fun read(
        attachments: List<Attachment>,
        scope: AgentScope = AgentScope.ANONYMOUS,
        report: suspend (String, InjectionVerdict) -> Unit = { _, _ -> },
        pdfSupport: () -> PdfSupport,
    ): Outcome {
        val kept = ArrayList<Attachment>()
        val documents = ArrayList<DocumentText>()
        var tainted = false
        var budget = options.maxTotalChars
        // Probed at most once, and only if a PDF comes up.
        val support by lazy { pdfSupport() }
        try {
            attachments.forEachIndexed { index, attachment ->
                if (attachment.isMedia) {
                    kept += attachment
                    return@forEachIndexed
                }
                // When safeName yields nothing, the document's 1-based position in the message
                // labels it.
                val label = DocumentRendering.safeName(attachment.name) ?: "#${index + 1}"
                val type = DocumentTypes.resolve(attachment.mimeType, attachment.name)
                when (val read = read(attachment, type, label, scope) { support }) {
                    is Read.Native -> {
                        // Sent to the model untouched, so never screened - which is exactly why
                        // the file is untrusted: flagging a document the model reads raw is
                        // impossible
                        kept += read.attachment
                        if (guard != null) tainted = true
                    }
                    is Read.Text -> {
                        val (text, used) = cap(read.extracted, budget)
                        // Only document characters are spent, so the budget stays at zero or
                        // above. Once it reaches zero, later documents show no text, only the
                        // truncation marker.
                        budget -= used
                        val document = screen(
                            text = text,
                            name = attachment.name,
                            type = type,
                            label = label,
                            summary = read.extracted.summary,
                            report = report,
                        )
                        // A single flagged document taints the whole result.
                        if (document.flagged) tainted = true
                        documents += document
                    }
                }
            }
        } catch (refused: Refused) {
            // Refused is always built with a message.
            return Outcome.Invalid(refused.message!!)
        }
        return Outcome.Ready(kept, documents, tainted)
    }

    private sealed interface Read {
        data class Native(val attachment: Attachment) : Read
        data class Text(val extracted: Extracted) : Read
    }

    private suspend fun read(
        attachment: Attachment,
        type: String,
        label: String,
        scope: AgentScope,
        support: () -> PdfSupport,
    ): Read {
        val parser = options.parsers[type]
        // Unknown types are refused unless a parser is registered for them. The message names the
        // resolved type so it can be used in the registration.
        if (parser == null && !DocumentTypes.isBuiltIn(type)) {
            throw Refused(
                "Attachment '$label' has type $type, which this agent cannot read. Send a PDF, " +
                    "Word, Excel, PowerPoint, RTF or text file, or register a parser for the type " +
                    "with documents { parser(\"$type\", ...) }.",
            )
        }
        // A registered parser takes precedence over built-in handling for its type, including
        // application/pdf.
        if (parser != null) {
            val bytes = bytes(attachment, label, scope)
            return Read.Text(
                timed(label) { Extracted(parser.parse(ByteArrayInputStream(bytes)).text().orEmpty().trim()) },
            )
        }
        if (type != "application/pdf") {
            // Built-in extraction, bounded in time like a registered parser.
            val bytes = bytes(attachment, label, scope)
            return Read.Text(timed(label) { extractor.extract(type, bytes) })
        }
        // A PDF goes on under its canonical type.
        val pdf = attachment.copy(mimeType = "application/pdf")
        if (options.mode == DocumentMode.LLM) return Read.Native(native(pdf, label, scope, support(), false, null))
        if (options.mode == DocumentMode.STANDARD) {
            val bytes = bytes(attachment, label, scope)
            return Read.Text(timed(label) { extractor.extract(type, bytes) })
        }
        // AUTO: extract when there is text to read, send the file when there is not. A URL is
        // extracted only when this agent can also fetch - with no way to download on the server,
        // the model fetches it itself.
        if (attachment.url != null && options.fetcher == null) {
            return Read.Native(native(pdf, label, scope, support(), false, null))
        }
        val bytes = bytes(attachment, label, scope)
        val extracted = timed(label) { extractor.extract(type, bytes) }
        if (!isScanned(extracted)) return Read.Text(extracted)
        // Near enough no text: the model reads the scan. An uploaded reference passes through as
        // is, and so does a URL the model can fetch itself; anything else goes inline as the
        // bytes already read.
        val inline = when {
            attachment.ref != null -> pdf
            attachment.base64 == null && support().url -> pdf
            else -> pdf.copy(url = null, base64 = Base64.getEncoder().encodeToString(bytes))
        }
        return Read.Native(native(inline, label, scope, support(), true, bytes))
    }

    private fun isScanned(extracted: Extracted): Boolean {
        // Without a page count the check cannot apply, so the document is treated as having text.
        val pages = extracted.pagesRead ?: return false
        // A PDF that yields zero pages is handed to the model as a scan.
        if (pages == 0) return true
        val visible = extracted.visibleChars ?: extracted.text.count { !it.isWhitespace() }
        // The product is taken as a Long so a large page count cannot overflow Int. For example,
        // at 50 characters per page, 10 pages need at least 500 visible characters to count as
        // having a text layer.
        return visible < pages.toLong() * options.scannedPdfCharsPerPage
    }

    /** Passes a PDF to the model as-is. [bytes] are [pdf]'s bytes, when they were already
     *  read to decide that it is a scan. */
    private suspend fun native(
        pdf: Attachment,
        label: String,
        scope: AgentScope,
        support: PdfSupport,
        scanned: Boolean,
        bytes: ByteArray? = null,
    ): Attachment {
        if (!support.inline) {
            throw Refused(
                if (scanned) {
                    "Attachment '$label' is a PDF with no text layer (a scan?), and this model " +
                        "cannot read PDF files. Use a model that reads PDFs, or OCR the file first."
                } else {
                    "Attachment '$label' is a PDF, and this model cannot read PDF files natively. " +
                        "Use DocumentMode.STANDARD (or AUTO) to send its extracted text instead."
                },
            )
        }
        // A PDF given by URL reaches the model without its bytes being read here, so its page
        // count is never checked.
        if (pdf.url != null) {
            if (!support.url) {
                throw Refused(
                    "Attachment '$label' is a PDF given by URL, and this model only accepts PDFs " +
                        "sent inline. Send the file inline, or use DocumentMode.STANDARD with a " +
                        "document fetcher.",
                )
            }
            return pdf
        }
        // Bytes already read for the scan check are reused, so a fetch or store read happens once
        // per document.
        val content = bytes ?: bytes(pdf, label, scope)
        val pages = timed(label) { extractor.pdfPages(content) }
        if (pages > options.maxPdfPages) {
            throw Refused(
                "Attachment '$label' has $pages pages; a PDF sent to the model may have at most " +
                    "${options.maxPdfPages}." +
                    if (scanned) " Split the file, or OCR it first."
                    else " Use DocumentMode.STANDARD or AUTO to send its extracted text instead.",
            )
        }
        return pdf
    }

    private suspend fun bytes(attachment: Attachment, label: String, scope: AgentScope): ByteArray {
        val ref = attachment.ref
        val encoded = attachment.base64
        val bytes = when {
            // A null result from the store means the upload is missing, has expired, or belongs to
            // another scope. It is refused just like a read failure.
            ref != null -> {
                val store = uploads ?: throw Refused(
                    "Attachment '$label' is an uploaded file, and this agent has no attachment store.",
                )
                try {
                    store.read(ref, scope)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    throw Refused("Attachment '$label' could not be read from storage: ${e.message ?: e.javaClass.simpleName}")
                } ?: throw Refused(
                    "Attachment '$label' was not found: the upload is missing, has expired, or belongs to someone else. Upload the file again.",
                )
            }
            encoded != null -> {
                // This estimates the decoded size before decoding, so an oversized payload is
                // refused without being allocated. For example, with maxBytes 1000 and 1340
                // encoded characters, 1340 / 4 * 3 = 1005 exceeds 1003 and is refused. The exact
                // size check follows after decoding.
                if (encoded.length / 4L * 3 > options.maxBytes + 3) tooLarge(label)
                try {
                    Base64.getMimeDecoder().decode(encoded)
                } catch (e: IllegalArgumentException) {
                    throw Refused("Attachment '$label' is not valid base64.")
                }
            }
            else -> {
                val fetcher = options.fetcher ?: throw Refused(
                    "Attachment '$label' is given by URL, and this agent does not fetch URLs on the " +
                        "server. Send the file inline, or configure documents { fetcher = ... } to " +
                        "download from storage you trust.",
                )
                try {
                    fetcher.fetch(attachment.url!!, attachment.mimeType)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    throw Refused("Attachment '$label' could not be fetched: ${e.message ?: e.javaClass.simpleName}")
                }
            }
        }
        if (bytes.size > options.maxBytes) tooLarge(label)
        return bytes
    }

    private fun tooLarge(label: String): Nothing =
        throw Refused("Attachment '$label' is larger than the ${options.maxBytes} bytes a document may have.")

    /**
     * Parsing runs on the shared pool, not the caller's thread. A full pool becomes a refusal for
     * this document instead of a queue that grows without limit. Waiting is capped by
     * options.timeout; cancelling the task interrupts the parser's thread.
     */
    private suspend fun <T> timed(label: String, block: () -> T): T {
        val task = try {
            FutureTask { block() }.also(workers::execute)
        } catch (busy: RejectedExecutionException) {
            throw Refused(
                "Attachment '$label' could not be read now: too many documents are being read. " +
                    "Try again shortly.",
            )
        }
        return try {
            withContext(Dispatchers.IO) {
                withTimeout(options.timeout.toMillis()) {
                    // The parser's own exception is thrown, not the ExecutionException around it.
                    runInterruptible { try { task.get() } catch (e: ExecutionException) { throw e.cause ?: e } }
                }
            }
        } catch (e: TimeoutCancellationException) {
            task.cancel(true)
            throw Refused(
                "Attachment '$label' did not finish reading within ${options.timeout.toSeconds()} s.",
            )
        } catch (e: CancellationException) {
            // The turn is being cancelled: give the work back at once, never keep a parser busy
            // with bytes nobody is waiting on.
            task.cancel(true)
            throw e
        } catch (e: Exception) {
            // A parser's exception arrives as thrown, or inside a CompletionException. This unwraps
            // it so the refusal quotes the parser's own message.
            val cause = (e as? CompletionException)?.cause ?: e
            throw Refused(
                if (cause is DocumentException) "Attachment '$label' ${cause.message}"
                else "Attachment '$label' could not be read: ${cause.message ?: cause.javaClass.simpleName}",
            )
        }
    }

    /**
     * Marks what was left out when a document overruns a cap - silence would look exactly like
     * the rest of the document saying nothing - and meters what is shown against the one shared
     * budget. A document may show the smaller of the per-document cap and what remains of the
     * budget. Returns the text and the document characters spent, the marker not counted.
     */
    private fun cap(extracted: Extracted, budget: Int): Pair<String, Int> {
        val text = extracted.text
        // An empty extraction spends nothing from the budget.
        if (text.isEmpty()) return "[no text could be extracted from this document]" to 0
        val allowed = minOf(options.maxChars, budget.coerceAtLeast(0))
        if (text.length <= allowed && extracted.complete) return text to text.length
        val shown = text.take(allowed)
        // A parser that stopped early never measured the rest it skipped: say at least that much,
        // never that the document is done being what it is.
        val total = if (extracted.complete) "${text.length}" else "more than ${text.length}"
        // For example, 12000 characters with 10000 allowed shows 10000, notes "showed 10000 of
        // 12000", and spends 10000.
        return (shown + "\n[truncated: showed ${shown.length} of $total characters]") to shown.length
    }

    /**
     * Wraps a document's text in a [DocumentText]: the text, screened when a guard is set, behind
     * a header naming the document.
     */
    private suspend fun screen(
        text: String,
        name: String?,
        type: String,
        label: String,
        summary: String?,
        report: suspend (String, InjectionVerdict) -> Unit,
    ): DocumentText {
        val shown = DocumentRendering.safeName(name)
        val header = DocumentRendering.header(name, type, summary)
        // With no guard set, the text is shown as extracted and no verdict is reported.
        val guard = guard ?: return DocumentText(shown, type, header + "\n" + text)
        val source = "document:$label"
        val screened = guard.screen(UntrustedContent(text, ContentOrigin.DOCUMENT, source))
        // The same source string is used for both screening and the report, so verdicts can be
        // matched to documents.
        report(source, screened.verdict)
        return DocumentText(
            name = shown,
            mimeType = type,
            text = header + "\n" + screened.text,
            flagged = screened.verdict.risk != InjectionRisk.NONE,
        )
    }

    private val Attachment.isMedia: Boolean
        get() {
            // Parameters and case are ignored, so "IMAGE/PNG; x=y" counts as media.
            val type = mimeType.substringBefore(';').trim().lowercase(Locale.ROOT)
            return type.startsWith("image/") || type.startsWith("audio/")
        }

    /** Refuses one document. */
    private class Refused(message: String) : Exception(message)

    private companion object {
        /**
         * One shared, bounded pool for document reads - small enough that slow files queue instead
         * of multiplying, idle threads age out. Used only by the intake.
         */
        const val MAX_WORKERS = 16
        const val MAX_QUEUED = 64
        /**
         * A fixed pool of 16 threads with 64 queued tasks. Beyond that, submissions are rejected
         * and show up as refusals in timed().
         */
        val workers: ExecutorService = ThreadPoolExecutor(
            MAX_WORKERS, MAX_WORKERS, 30L, TimeUnit.SECONDS,
            ArrayBlockingQueue(MAX_QUEUED),
        ) { r -> Thread(r, "ai-agent-document-${threads.incrementAndGet()}").apply { isDaemon = true } }
            .apply { allowCoreThreadTimeOut(true) }
        /**
         * The thread factory reads this only when the pool creates a thread, which happens on the
         * first task, after the companion has finished initialising.
         */
        private val threads = AtomicInteger()
    }
}
