/*
 * Immutable value describing one pending upload: where and how to send the bytes, until when, and
 * their declared type and size.
 */
package com.altatix.aiagent.attachment

import java.time.Instant

data class AttachmentUpload(
    val ref: String,
    val uploadUrl: String,
    val method: String,
    val headers: Map<String, String>,
    val expiresAt: Instant,
    val mimeType: String,
    val size: Long,
    val name: String? = null,
)
