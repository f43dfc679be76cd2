/*
 * Holds a document's text with an optional name, its MIME type, and a flag that defaults to false.
 */
package com.altatix.aiagent.message

data class DocumentText(
    val name: String?,
    val mimeType: String,
    val text: String,
    val flagged: Boolean = false,
)
