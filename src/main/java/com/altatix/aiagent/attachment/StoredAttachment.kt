/*
 * Metadata returned by AttachmentStore.describe: reference, MIME type, size and optional name.
 */
package com.altatix.aiagent.attachment

data class StoredAttachment(
    val ref: String,
    val mimeType: String,
    val size: Long,
    val name: String? = null,
)
