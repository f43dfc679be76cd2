package com.altatix.aiagent.internal.document

import com.altatix.aiagent.message.DocumentText

/**
 * How documents are rendered for the model. The header is a plain markdown
 * heading. Sources must not be injected verbatim — see [safeName].
 */
internal object DocumentRendering {

    /**
     * Characters that are unsafe inside the markdown header and get folded to
     * spaces: control chars, Unicode line and paragraph separators,
     * markdown-significant punctuation, quotes and angle brackets.
     */
    private val lineBreakers = Regex("[\\p{Cc}\\p{Zl}\\p{Zp}<>\"`#*_\\[\\]|]+")

    /** The document's text as it is handed to the model. */
    fun render(document: DocumentText): String = document.text

    /** The header line alone: `### Document: <name> (<type>, <summary>)`. */
    fun header(name: String?, mimeType: String, summary: String? = null): String {
        val safeName = safeName(name) ?: "(unnamed)"
        // A null summary is dropped. typeLabel always returns something, so the parentheses are
        // never empty.
        val kind = listOfNotNull(typeLabel(mimeType), summary)
        return "### Document: $safeName (${kind.joinToString(", ")})"
    }

    /**
     * Document names reach the model under the `### Document:` header, so they
     * must not be able to break out and start a new section, blockquote, or list.
     * Returns null when nothing printable is left.
     */
    fun safeName(name: String?): String? {
        if (name == null) return null
        // Runs of unsafe characters become one space before whitespace is squeezed, so "a\n# b"
        // ends up as "a b". The 120-character cap applies after trimming.
        val collapsed = name.replace(lineBreakers, " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(120)
        // A name made only of folded characters, such as "###", leaves an empty string and so is
        // reported as null.
        return collapsed.ifEmpty { null }
    }

    /** A short human label for a mime type, for the parenthetical in the header. */
    fun typeLabel(mimeType: String): String = when (mimeType) {
        "application/pdf" -> "PDF"
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> "Word"
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> "PowerPoint"
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> "Excel"
        "text/csv" -> "CSV"
        "text/tab-separated-values" -> "TSV"
        "application/json" -> "JSON"
        "text/markdown" -> "Markdown"
        "application/rtf" -> "RTF"
        "text/plain" -> "text"
        "text/html" -> "HTML"
        "text/xml", "application/xml" -> "XML"
        else -> mimeType
    }
}
