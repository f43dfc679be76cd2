/*
 * Normalizes a reported MIME type and decides whether content counts as a document. resolve strips
 * parameters and case, replaces a generic binary type with one taken from the filename extension,
 * then maps known aliases to canonical names. isDocument resolves first, then accepts built-in
 * types, any text/ type, or a type in the caller's parser set.
 */
package com.altatix.aiagent.document

import java.util.Locale

internal object DocumentTypes {
    const val PDF = "application/pdf"
    const val DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    const val PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation"
    const val DOC = "application/msword"
    const val XLS = "application/vnd.ms-excel"
    const val PPT = "application/vnd.ms-powerpoint"
    const val RTF = "application/rtf"

    /**
     * Types under text/ need no entry here because isBuiltIn accepts that whole prefix.
     */
    val builtIn =
        setOf(
            PDF,
            DOCX,
            XLSX,
            PPTX,
            DOC,
            XLS,
            PPT,
            RTF,
            "application/json",
            "application/xml",
        )

    /**
     * Only these reported types let the filename extension override the MIME type.
     */
    private val generic =
        setOf(
            "application/octet-stream",
            "binary/octet-stream",
            "application/x-download",
            "application/unknown",
        )

    private val byExtension =
        mapOf(
            "pdf" to PDF,
            "docx" to DOCX,
            "xlsx" to XLSX,
            "pptx" to PPTX,
            "doc" to DOC,
            "xls" to XLS,
            "ppt" to PPT,
            "rtf" to RTF,
            "txt" to "text/plain",
            "text" to "text/plain",
            "log" to "text/plain",
            "md" to "text/markdown",
            "markdown" to "text/markdown",
            "csv" to "text/csv",
            "tsv" to "text/tab-separated-values",
            "html" to "text/html",
            "htm" to "text/html",
            "json" to "application/json",
            "xml" to "application/xml",
        )

    private val aliases =
        mapOf(
            "text/rtf" to RTF,
            "application/x-rtf" to RTF,
            "text/json" to "application/json",
            "application/x-pdf" to PDF,
            "image/jpg" to "image/jpeg",
            "image/pjpeg" to "image/jpeg",
        )

    /**
     * Use the filename extension when a provider reports a generic binary MIME type.
     * Real MIME types won't be overridden.
     */
    fun resolve(mimeType: String, name: String?): String {
        // For example, "Application/PDF; charset=x" becomes "application/pdf" before any lookup.
        val mime = mimeType.substringBefore(';').trim().lowercase(Locale.ROOT)
        if (mime in generic && name != null) {
            // A name with no dot, or with an unmapped extension, yields null and falls through to
            // the alias lookup. For example, "application/octet-stream" with "scan.PDF" resolves
            // to PDF.
            name.substringAfterLast('.', "").lowercase(Locale.ROOT).let(byExtension::get)
                ?.let { return it }
        }
        return aliases[mime] ?: mime
    }

    fun isBuiltIn(mimeType: String): Boolean = mimeType in builtIn || mimeType.startsWith("text/")

    /**
     * The parsers set is matched against the resolved type. DocumentOptions requires parser keys
     * to be lower-case with no parameters, which is the same form resolve produces.
     */
    internal fun isDocument(mimeType: String, name: String?, parsers: Set<String>): Boolean {
        val resolved = resolve(mimeType, name)
        return isBuiltIn(resolved) || resolved in parsers
    }
}
