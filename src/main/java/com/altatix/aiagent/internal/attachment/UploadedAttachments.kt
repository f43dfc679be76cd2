package com.altatix.aiagent.internal.attachment

import com.altatix.aiagent.attachment.AttachmentOptions
import com.altatix.aiagent.attachment.AttachmentRejectedException
import com.altatix.aiagent.document.DocumentOptions
import com.altatix.aiagent.document.DocumentTypes
import com.altatix.aiagent.internal.document.DocumentRendering
import com.altatix.aiagent.internal.model.UrlSupport
import com.altatix.aiagent.message.Attachment
import com.altatix.aiagent.message.DocumentText
import com.altatix.aiagent.message.Message
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.turn.AgentScope
import java.util.Base64

/**
 * Checks and resolves uploaded attachments — those with a ref into the configured store — into
 * URL parts or inlined bytes, before the model sees them.
 *
 * Attachments without a ref already carry their content and pass through untouched.
 */
internal class UploadedAttachments(
    private val options: AttachmentOptions,
    private val documents: DocumentOptions,
) {
    /** Returns [Outcome.Ready] when every attachment can be sent, or [Outcome.Invalid] with one reason. */
    suspend fun check(
        attachments: List<Attachment>,
        scope: AgentScope,
    ): Outcome {
        // Nothing to look up, so the original list is returned as is.
        if (attachments.all { it.ref == null }) return Outcome.Ready(attachments)

        val checked = mutableListOf<Attachment>()
        for ((index, attachment) in attachments.withIndex()) {
            if (attachment.ref == null) {
                checked += attachment
                continue
            }
            // Falls back to the 1-based position, so the second attachment is reported as '#2'.
            val name = DocumentRendering.safeName(attachment.name) ?: "#${index + 1}"

            val store =
                options.store
                    ?: return Outcome.Invalid(
                        "Attachment '$name' is an uploaded file, and this agent has no attachment store. " +
                            "Configure attachments(...) on the agent or the SDK.",
                    )

            // A rejection from the store and a missing upload give different reasons; the first
            // failing attachment ends the check.
            val described =
                try {
                    store.describe(attachment.ref, scope)
                } catch (e: AttachmentRejectedException) {
                    return Outcome.Invalid("Attachment '$name' was refused: ${e.message}")
                }
                    ?: return Outcome.Invalid(
                        "Attachment '$name' was not found: the upload is missing, has expired, or " +
                            "belongs to someone else. Upload the file again.",
                    )

            // The declared type and the type of the uploaded file must agree.
            val declared = DocumentTypes.resolve(attachment.mimeType, attachment.name)
            // The upload's type is resolved with the attachment's own name first, so both sides
            // use the same extension and a mismatch means the mime types themselves disagree.
            val actual = DocumentTypes.resolve(described.mimeType, attachment.name ?: described.name)
            if (declared != actual) {
                return Outcome.Invalid(
                    "Attachment '$name' was sent as $declared, but the uploaded file is $actual.",
                )
            }

            // Zero and negative sizes are refused before the size limit is applied.
            if (described.size <= 0L) return Outcome.Invalid("Attachment '$name' is an empty file.")

            // The limit follows the upload's resolved type, which must equal the declared type by
            // this point.
            val limit = if (isMedia(actual)) options.maxMediaBytes else documents.maxBytes
            if (described.size > limit) {
                return Outcome.Invalid(
                    "Attachment '$name' is larger than the $limit bytes " +
                        "${if (isMedia(actual)) "an image or audio file" else "a document"} may have.",
                )
            }

            // An upload carries its own filename; use it when the attachment names none.
            checked +=
                if (attachment.name == null && described.name != null) {
                    attachment.copy(name = described.name)
                } else {
                    attachment
                }
        }
        return Outcome.Ready(checked)
    }

    sealed interface Outcome {
        data class Ready(val attachments: List<Attachment>) : Outcome

        data class Invalid(val reason: String) : Outcome
    }

    /** Reads the bytes of an upload, or null when there is no store or no such file. */
    suspend fun read(
        ref: String,
        scope: AgentScope,
    ): ByteArray? = options.store?.read(ref, scope)

    /**
     * Replaces every uploaded attachment in [messages] with a part the model can see: a URL where the
     * provider supports it, the bytes inlined otherwise. History is rewritten as well as the new turn.
     */
    suspend fun resolve(
        messages: List<Message>,
        client: ModelClient,
        scope: AgentScope,
    ): List<Message> {
        // No uploads anywhere: the same list is returned and URL support is never looked up.
        if (messages.none { message -> message is UserMessage && message.attachments.any { it.ref != null } }) {
            return messages
        }
        // Looked up once and shared by every message in this call.
        val support = UrlSupport.of(client)
        return messages.map { message ->
            if (message !is UserMessage || message.attachments.none { it.ref != null }) return@map message

            val attachments = mutableListOf<Attachment>()
            val notices = mutableListOf<DocumentText>()
            for (attachment in message.attachments) {
                val ref = attachment.ref
                if (ref == null) {
                    attachments += attachment
                    continue
                }
                val resolved = resolve(attachment, ref, support, scope)
                // A file that vanished has no bytes to send. Say so in the turn rather than failing the whole
                // request.
                if (resolved == null) {
                    notices += gone(attachment)
                } else {
                    attachments += resolved
                }
            }
            // Surviving attachments keep their order; notices for vanished files are appended
            // after the message's existing documents.
            message.copy(attachments = attachments, documents = message.documents + notices)
        }
    }

    /** Resolves one attached part, or null when the file is no longer in the store. */
    suspend fun resolve(
        attachment: Attachment,
        client: ModelClient,
        scope: AgentScope,
    ): Attachment? {
        // Throws IllegalArgumentException for an attachment without a ref.
        val ref = requireNotNull(attachment.ref) { "not an upload" }
        return resolve(attachment, ref, UrlSupport.of(client), scope)
    }

    /** Resolves one attached part. Null when there is no store or the file is no longer in it. */
    private suspend fun resolve(
        attachment: Attachment,
        ref: String,
        support: UrlSupport,
        scope: AgentScope,
    ): Attachment? {
        // With no store every upload resolves to null, which the list-wide resolve turns into a
        // "no longer available" notice.
        val store = options.store ?: return null
        val mimeType = DocumentTypes.resolve(attachment.mimeType, attachment.name)

        val supportsUrl =
            when {
                mimeType.startsWith("image/") -> support.image
                mimeType.startsWith("audio/") -> support.audio
                // PDF is the only non-media type that can go as a URL; every other document is
                // inlined.
                mimeType == "application/pdf" -> support.pdf
                else -> false
            }
        // Hand the provider a URL when it can fetch this type itself.
        if (supportsUrl) {
            val url = store.downloadUrl(ref, scope, options.urlTtl)
            // When the store offers no URL, this falls through to inlining the bytes. The part
            // keeps the declared mime type as sent, not the resolved one.
            if (url != null) return Attachment(attachment.mimeType, url = url, name = attachment.name)
        }

        // Otherwise inline the bytes. An image's content is checked against its declared type first.
        val bytes = store.read(ref, scope) ?: return null
        // Only inlined images have their signature checked; a URL part is never read here. The
        // exception is not caught in this class and propagates out of the list-wide resolve too.
        if (mimeType.startsWith("image/")) {
            ImageSignatures.mismatch(mimeType, bytes)?.let { reason ->
                val name = DocumentRendering.safeName(attachment.name) ?: mimeType
                throw AttachmentRejectedException(
                    "Attachment '$name' $reason. Upload the file again with its real type.",
                )
            }
        }
        return Attachment(attachment.mimeType, base64 = Base64.getEncoder().encodeToString(bytes), name = attachment.name)
    }

    /**
     * Stands in for the file in the turn with its header and the GONE text, so the model can ask
     * for it again.
     */
    private fun gone(attachment: Attachment): DocumentText {
        val mimeType = DocumentTypes.resolve(attachment.mimeType, attachment.name)
        return DocumentText(
            name = DocumentRendering.safeName(attachment.name),
            mimeType = mimeType,
            text = DocumentRendering.header(attachment.name, mimeType) + "\n$GONE",
        )
    }

    private fun isMedia(mimeType: String): Boolean = mimeType.startsWith("image/") || mimeType.startsWith("audio/")

    private companion object {
        // Sent to the model in place of a file that is no longer in the store.
        const val GONE =
            "[this attached file is no longer available: it has expired or been deleted. " +
                "Ask the user to attach it again if it is still needed.]"
    }
}
