/*
 * Describes an attachment by MIME type; name, ref and url are optional.
 */
package com.altatix.aiagent.conversation

data class ThreadAttachment(
    val mimeType: String,
    val name: String? = null,
    val ref: String? = null,
    val url: String? = null,
)
