package com.altatix.aiagent.document

import com.altatix.aiagent.AgentDsl
import dev.langchain4j.data.document.DocumentParser
import java.time.Duration
import java.util.Locale

/**
 * Safety limits and integrations for document understanding.
 *
 * Defaults cover common documents. Larger documents require an explicit increase.
 */
public data class DocumentOptions(
    /** How documents are rendered before they become prompt text. */
    val mode: DocumentMode = DocumentMode.AUTO,
    /** Maximum extracted characters from one document. */
    val maxChars: Int = 100_000,
    /** Maximum extracted characters across one turn. */
    val maxTotalChars: Int = 200_000,
    /** Maximum bytes fetched from one HTTP or HTTPS URL. */
    val maxBytes: Long = 32L * 1024L * 1024L,
    /** Maximum PDF pages eligible for text or page-image rendering. */
    val maxPdfPages: Int = 100,
    /** Average PDF text below this value triggers OCR or vision. */
    val scannedPdfCharsPerPage: Int = 100,
    /** Maximum sheets rendered per workbook. */
    val maxSheets: Int = 20,
    /** Maximum rows rendered per sheet. */
    val maxRowsPerSheet: Int = 5_000,
    /** Maximum columns rendered per row. */
    val maxColumns: Int = 50,
    /** Deadline for fetching, parsing, OCR, and binary page extraction. */
    val timeout: Duration = Duration.ofSeconds(30),
    /** Parsers for MIME types not built into this library. */
    val parsers: Map<String, DocumentParser> = emptyMap(),
    /** Downloader for HTTP, HTTPS, and object-storage URLs. */
    val fetcher: DocumentFetcher? = null,
) {
    init {
        require(maxChars > 0) { "maxChars must be positive" }
        // A single document at its own cap must still fit within the per-turn total.
        require(maxTotalChars >= maxChars) { "maxTotalChars must be at least maxChars" }
        require(maxBytes > 0) { "maxBytes must be positive" }
        require(maxPdfPages > 0) { "maxPdfPages must be positive" }
        require(scannedPdfCharsPerPage >= 0) { "scannedPdfCharsPerPage cannot be negative" }
        require(maxSheets > 0) { "maxSheets must be positive" }
        require(maxRowsPerSheet > 0) { "maxRowsPerSheet must be positive" }
        require(maxColumns > 0) { "maxColumns must be positive" }
        // Zero is rejected along with negative durations.
        require(!timeout.isNegative && !timeout.isZero) { "timeout must be positive" }
        // Keys must already be in the form that resolved types take: lower case, trimmed,
        // containing a slash and no parameters. Locale.ROOT keeps case folding independent of the
        // default locale.
        parsers.keys.forEach {
            require(
                it.contains('/') && it == it.trim().lowercase(Locale.ROOT) && !it.contains(';')
            ) {
                "'$it' is not a lower-case MIME type without parameters"
            }
        }
    }

    @AgentDsl
    public class Builder internal constructor(
        from: DocumentOptions,
    ) {
        public var mode: DocumentMode = from.mode
        public var maxChars: Int = from.maxChars
        public var maxTotalChars: Int = from.maxTotalChars
        public var maxBytes: Long = from.maxBytes
        public var maxPdfPages: Int = from.maxPdfPages
        public var scannedPdfCharsPerPage: Int = from.scannedPdfCharsPerPage
        public var maxSheets: Int = from.maxSheets
        public var maxRowsPerSheet: Int = from.maxRowsPerSheet
        public var maxColumns: Int = from.maxColumns
        public var timeout: Duration = from.timeout
        public var fetcher: DocumentFetcher? = from.fetcher

        /**
         * Copied so builder changes never alter the options it started from. Registering a type
         * twice keeps the last parser.
         */
        private val parsers = LinkedHashMap(from.parsers)

        /** Register a parser for a custom MIME type. */
        public fun parser(
            mimeType: String,
            parser: DocumentParser,
        ): Builder {
            // Normalized like the keys checked in init, but parameters are not stripped, so a type
            // such as "a/b; x=y" fails when build() validates.
            parsers[mimeType.trim().lowercase(Locale.ROOT)] = parser
            return this
        }

        /**
         * Validation runs here through the constructor, so bad values throw
         * IllegalArgumentException from build(), not from assignment. toMap() snapshots the
         * parsers.
         */
        public fun build(): DocumentOptions = DocumentOptions(
            mode = mode,
            maxChars = maxChars,
            maxTotalChars = maxTotalChars,
            maxBytes = maxBytes,
            maxPdfPages = maxPdfPages,
            scannedPdfCharsPerPage = scannedPdfCharsPerPage,
            maxSheets = maxSheets,
            maxRowsPerSheet = maxRowsPerSheet,
            maxColumns = maxColumns,
            timeout = timeout,
            parsers = parsers.toMap(),
            fetcher = fetcher,
        )
    }

    public companion object {
        /** Build options from defaults. */
        public fun build(configure: Builder.() -> Unit): DocumentOptions =
            Builder(DocumentOptions()).apply(configure).build()
    }
}
