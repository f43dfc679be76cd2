package com.altatix.aiagent.message

/**
 * The text summary of one attached document.
 *
 * @property attachment The index into the owning message's attachments.
 * @property flagged Whether the document's text was flagged.
 */
data class AttachmentDescription(
    val attachment: Int,
    val name: String?,
    val mimeType: String,
    val text: String,
    val flagged: Boolean = false,
) {
    init {
        // Only the lower bound is checked; the index is never compared with the attachment count.
        require(attachment >= 0) { "attachment must be an index into the message's attachments" }
    }
}
