package com.altatix.aiagent.internal.document

/**
 * The internal parse result of a document extraction.
 *
 * @property text the body text only — no header line.
 * @property complete `true` when [text] is the fully extracted content; `false`
 *   when it is only a partial preview.
 * @property summary a short parenthetical for the document header, shown
 *   after the type label.
 */
internal data class Extracted(
    val text: String,
    val complete: Boolean = true,
    val pages: Int? = null,
    val pagesRead: Int? = null,
    val visibleChars: Int? = null,
    val summary: String? = null,
)
