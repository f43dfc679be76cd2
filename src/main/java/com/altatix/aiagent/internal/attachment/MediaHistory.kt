package com.altatix.aiagent.internal.attachment

import com.altatix.aiagent.attachment.ImageHistory
import com.altatix.aiagent.document.DocumentTypes
import com.altatix.aiagent.internal.document.DocumentRendering
import com.altatix.aiagent.message.Attachment
import com.altatix.aiagent.message.AttachmentDescription
import com.altatix.aiagent.message.DocumentText
import com.altatix.aiagent.message.UserMessage

/**
 * Replays and projects a resolved user message's images and audio.
 *
 * [project] turns dropped media into text placeholders; [transcript] renders
 * each media attachment with its description.
 */
internal object MediaHistory {
    /**
     * Rewrite the image/audio attachments the [policy] drops into text
     * projections stamped with their resolved descriptions.
     * [ImageHistory.KEEP], or a message without media, leaves the message untouched.
     */
    fun project(message: UserMessage, policy: ImageHistory): UserMessage {
        // Every policy other than KEEP drops all images and audio.
        if (policy == ImageHistory.KEEP) return message
        // Returning the same instance skips the copy when nothing would change.
        if (message.attachments.none { isMedia(type(it)) }) return message

        val remaining = mutableListOf<Attachment>()
        val projected = mutableListOf<DocumentText>()
        message.attachments.forEachIndexed { index, attachment ->
            val type = type(attachment)
            if (!isMedia(type)) {
                remaining.add(attachment)
                return@forEachIndexed
            }
            // Descriptions point at positions in the full attachments list, so the index is taken
            // before filtering.
            val description = message.descriptions.firstOrNull { it.attachment == index }
            // The name may be null here; the note text still falls back to the type.
            projected.add(
                DocumentText(
                    name = DocumentRendering.safeName(attachment.name),
                    mimeType = type,
                    text = note(attachment, type, description),
                ),
            )
        }
        // Descriptions are cleared because their indices would no longer match the remaining list,
        // and their text now lives in the projected documents.
        return message.copy(
            attachments = remaining,
            documents = message.documents + projected,
            descriptions = emptyList(),
        )
    }

    /**
     * Each image/audio attachment as "kind name: description", with the
     * description truncated to [clip] characters.
     */
    fun transcript(message: UserMessage, clip: Int): List<String> = message.attachments
        .mapIndexedNotNull { index, attachment ->
            val type = type(attachment)
            if (!isMedia(type)) return@mapIndexedNotNull null
            val description = message.descriptions.firstOrNull { it.attachment == index }
            // clip limits only the description text, never the markers; a negative clip makes take
            // throw.
            val shown = when {
                description == null -> "[not described]"
                // A flagged description's text is never shown.
                description.flagged -> "[withheld: flagged as a possible prompt injection]"
                else -> description.text.take(clip)
            }
            "${kind(type)} ${label(attachment, type)}: $shown"
        }

    private fun note(
        attachment: Attachment,
        type: String,
        description: AttachmentDescription?,
    ): String {
        val placeholder = "[${kind(type)}: ${label(attachment, type)}, sent earlier]"
        return when {
            description == null -> placeholder
            // The flagged text is left out entirely; the placeholder asks for the file to be
            // attached again instead.
            description.flagged -> "[${kind(type)}: ${label(attachment, type)}, sent earlier. Its description was withheld: it was flagged as a possible prompt injection. Ask the user to attach it again if it is still needed.]"
            // A failed describe leaves a fixed marker rather than a description;
            // it follows the plain placeholder.
            description.text == MediaIntake.UNDESCRIBED -> "$placeholder\n${description.text}"
            else -> "[${kind(type)}: ${label(attachment, type)}, sent earlier and no longer attached. A description made when it was sent:]\n${description.text}"
        }
    }

    private fun type(attachment: Attachment) =
        DocumentTypes.resolve(attachment.mimeType, attachment.name)

    private fun isMedia(type: String) = type.startsWith("image/") || type.startsWith("audio/")

    /** "audio" for audio types, otherwise "image". */
    private fun kind(type: String) = if (type.startsWith("audio/")) "audio" else "image"

    /**
     * Without a usable name, the resolved type stands in as the label.
     */
    private fun label(attachment: Attachment, type: String) =
        DocumentRendering.safeName(attachment.name) ?: type
}
