package com.altatix.aiagent.internal.document

import com.altatix.aiagent.document.DocumentOptions
import java.io.ByteArrayInputStream
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.text.DefaultStyledDocument
import javax.swing.text.rtf.RTFEditorKit
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.hwpf.HWPFDocument
import org.apache.poi.hwpf.extractor.WordExtractor
import org.apache.poi.hwpf.usermodel.Range
import org.apache.poi.openxml4j.util.ZipSecureFile
import org.apache.poi.sl.usermodel.GroupShape
import org.apache.poi.sl.usermodel.Placeholder
import org.apache.poi.sl.usermodel.Shape
import org.apache.poi.sl.usermodel.SimpleShape
import org.apache.poi.sl.usermodel.SlideShowFactory
import org.apache.poi.sl.usermodel.TableShape
import org.apache.poi.sl.usermodel.TextParagraph
import org.apache.poi.sl.usermodel.TextShape
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.apache.poi.xwpf.usermodel.XWPFTable

/**
 * Extracts readable text from PDF, Office, and plain-text documents.
 */
internal class DocumentExtractor(private val options: DocumentOptions) {

    init {
        hardenZipHandling()
    }

    /**
     * Extracts [bytes] of the media [type] as Markdown-flavoured text.
     */
    fun extract(type: String, bytes: ByteArray): Extracted =
        try {
            // Specific types come before the "text/" prefix test, because text/html, text/csv and
            // text/xml would otherwise match it.
            when {
                type == "application/pdf" -> pdf(bytes)
                type == "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> docx(bytes)
                type == "application/msword" -> doc(bytes)
                type == "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" ||
                    type == "application/vnd.ms-excel" -> spreadsheet(bytes)
                type == "application/vnd.openxmlformats-officedocument.presentationml.presentation" ||
                    type == "application/vnd.ms-powerpoint" -> slides(bytes)
                type == "application/rtf" -> rtf(bytes)
                type == "text/html" || type == "application/xhtml+xml" -> Extracted(Html.toMarkdown(bytes.decode()))
                type == "text/csv" -> delimited(bytes, ',')
                type == "text/tab-separated-values" -> delimited(bytes, '\t')
                type == "application/json" -> Extracted(Markdown.code(bytes.decode().trim(), "json"))
                type == "application/xml" || type == "text/xml" -> Extracted(Markdown.code(bytes.decode().trim(), "xml"))
                // Every text type is decoded as UTF-8; a declared charset is not consulted.
                type.startsWith("text/") -> Extracted(bytes.decode().trim())
                else -> throw DocumentException("has type $type, which has no built-in reader")
            }
        } catch (e: DocumentException) {
            // Rethrown unchanged so the broader handlers below do not wrap an already-worded
            // failure a second time.
            throw e
        } catch (e: InvalidPasswordException) {
            // InvalidPasswordException must be caught before the general Exception clause, or it
            // would get the generic message.
            throw DocumentException("is password-protected", e)
        } catch (e: Exception) {
            throw DocumentException("could not be read as ${type.describe()}: ${e.message ?: e.javaClass.simpleName}", e)
        } catch (e: StackOverflowError) {
            // StackOverflowError is an Error, not an Exception, so it needs its own clause; other
            // Errors still propagate.
            throw DocumentException("could not be read as ${type.describe()}: its structure is nested too deeply", e)
        }

    /** Page count reported by the file itself, not by how much text came out of it. */
    fun pdfPages(bytes: ByteArray): Int = try {
        // The whole document is parsed only to read its page count; use closes it afterwards.
        Loader.loadPDF(bytes).use { it.numberOfPages }
    } catch (e: InvalidPasswordException) {
        throw DocumentException("is password-protected", e)
    } catch (e: Exception) {
        throw DocumentException("could not be read as PDF: ${e.message ?: e.javaClass.simpleName}", e)
    }

    // PDF

    /** Marks page boundaries and truncates by pages before extracting text. */
    private fun pdf(bytes: ByteArray): Extracted = Loader.loadPDF(bytes).use { document ->
        val total = document.numberOfPages
        val shown = minOf(total, options.maxPdfPages)
        val stripper = object : PDFTextStripper() {
            override fun writePageStart() {
                // This heading format must stay in step with PAGE_HEADING, or headings would count
                // as extracted text.
                output.write("## Page $currentPageNo\n\n")
            }
        }.apply {
            // Page numbers are 1-based and endPage is inclusive.
            startPage = 1
            endPage = shown
            pageEnd = "\n"
        }
        val text = stripper.getText(document).trim()
        // Only non-whitespace characters outside the page headings count as extracted text.
        val characters = text.lineSequence()
            .filterNot { it.matches(PAGE_HEADING) }
            .sumOf { line -> line.count { !it.isWhitespace() } }
        // A PDF with no visible text, such as a scan, yields nothing but its headings; report it as empty.
        val extracted = if (characters == 0) "" else text
        // No truncation note is added to an empty result, so a scan stays "" even when pages were
        // skipped.
        val truncated = shown < total && extracted.isNotEmpty()
        val finalText = if (truncated) {
            "$extracted\n\n[truncated: showed $shown of $total pages]"
        } else {
            extracted
        }
        // pages is the file's own count and pagesRead the capped one. For 120 pages with
        // maxPdfPages 50, the text ends "showed 50 of 120 pages".
        Extracted(finalText, pages = total, pagesRead = shown, visibleChars = characters, summary = total.unit("page"))
    }

    // Word

    /** Walks the body in order so paragraphs, headings, lists, and tables keep their sequence. */
    private fun docx(bytes: ByteArray): Extracted {
        val out = Blocks(options.maxChars)
        XWPFDocument(bytes.inputStream()).use { document ->
            for (element in document.bodyElements) {
                if (out.full) {
                    break
                }
                when (element) {
                    is XWPFParagraph -> paragraph(element, document)?.let { (block, tight) ->
                        out.add(block, tight)
                    }
                    is XWPFTable -> Markdown.table(
                        element.rows.map { row -> row.tableCells.map { it.text } },
                    )?.let { out.add(it) }
                    else -> Unit
                }
            }
        }
        return out.result()
    }

    /** Turns one paragraph into a block, or null for an empty or blank one. */
    private fun paragraph(paragraph: XWPFParagraph, document: XWPFDocument): Pair<String, Boolean>? {
        // The style id is tried first, so an id like "Heading2" matches even when the display name
        // differs.
        val styleName = paragraph.styleID?.let { document.styles?.getStyle(it)?.name }
        // The style id is checked before the style's display name.
        headingLevel(paragraph.styleID)?.let { level ->
            val text = Markdown.line(paragraph.text)
            return if (text.isEmpty()) null else "${"#".repeat(level)} $text" to false
        }
        headingLevel(styleName)?.let { level ->
            val text = Markdown.line(paragraph.text)
            return if (text.isEmpty()) null else "${"#".repeat(level)} $text" to false
        }
        // Rebuild inline runs so bold and italic survive.
        val text = paragraph.runs.joinToString("") { run ->
            Markdown.emphasize(run.text().orEmpty(), run.isBold, run.isItalic)
        }.ifBlank { paragraph.text }.trim()
        if (text.isEmpty()) {
            return null
        }
        if (paragraph.numID == null) {
            return text to false
        }
        // Depth is clamped to 0..8, at most 16 spaces; a missing level means 0.
        val depth = paragraph.numIlvl?.toInt()?.coerceIn(0, 8) ?: 0
        // A missing format counts as a bullet. Every numbered item is written as "1.", since
        // Markdown numbers a list from its first item.
        val numbered = paragraph.numFmt?.let { it != "bullet" && it != "none" } ?: false
        return "${"  ".repeat(depth)}${if (numbered) "1." else "-"} ${Markdown.line(text)}" to true
    }

    /** Heading depth for a "Heading N" or "Title" paragraph style, or null otherwise. */
    private fun headingLevel(style: String?): Int? = when {
        style == null -> null
        // "Heading N" is matched whole after trimming, case-insensitively and with optional
        // spaces, for N 1 to 6 only; "Heading 7" gives null.
        style.equals("Title", ignoreCase = true) -> 1
        else -> HEADING_STYLE.matchEntire(style.trim())?.groupValues?.get(1)?.toInt()
    }

    // Legacy Word

    private fun doc(bytes: ByteArray): Extracted = HWPFDocument(bytes.inputStream()).use { document ->
        try {
            // out lives inside the try, so a failure midway discards any partial blocks and the
            // fallback re-reads the still-open document from scratch.
            val out = Blocks(options.maxChars)
            val range = document.range
            var i = 0
            while (i < range.numParagraphs() && !out.full) {
                val paragraph = range.getParagraph(i)
                if (paragraph.isInTable) {
                    val table = range.getTable(paragraph)
                    Markdown.table(
                        (0 until table.numRows()).map { rowIndex ->
                            val row = table.getRow(rowIndex)
                            (0 until row.numCells()).map { cellIndex -> row.getCell(cellIndex).text().clean() }
                        },
                    )?.let { out.add(it) }
                    // Step past the whole table, not just its first cell paragraph.
                    i += table.numParagraphs().coerceAtLeast(1)
                } else {
                    val text = paragraph.text().clean()
                    if (text.isNotEmpty()) {
                        val style = document.styleSheet.getStyleDescription(paragraph.styleIndex.toInt())?.name
                        val level = headingLevel(style)
                        when {
                            level != null -> out.add("${"#".repeat(level)} ${Markdown.line(text)}")
                            paragraph.isInList -> out.add(
                                "${"  ".repeat(paragraph.ilvl.toInt().coerceIn(0, 8))}- ${Markdown.line(text)}",
                                true,
                            )
                            else -> out.add(text)
                        }
                    }
                    i++
                }
            }
            out.result()
        } catch (e: Exception) {
            // If the structured walk fails, fall back to plain text extraction.
            Extracted(WordExtractor(document).use { it.text }.trim())
        }
    }

    /** Removes Word's field instructions and the cell and page marks it inserts. */
    private fun String.clean(): String = Range.stripFields(this)
        .replace(Regex("[\u0007\u000C]"), "")
        .replace('\u000B', '\n') // Word's manual line break, kept as a real newline.
        .trim()

    // Spreadsheets

    private fun spreadsheet(bytes: ByteArray): Extracted {
        val out = Blocks(options.maxChars)
        // Formula cells show the value last cached in the file.
        val formatter = DataFormatter(Locale.US).apply { setUseCachedValuesForFormulaCells(true) }
        return WorkbookFactory.create(bytes.inputStream()).use { workbook ->
            val sheets = workbook.numberOfSheets
            val shown = minOf(sheets, options.maxSheets)
            for (index in 0 until shown) {
                if (out.full) {
                    break
                }
                val sheet = workbook.getSheetAt(index)
                // Hidden and very hidden sheets are still extracted, only labelled.
                val hidden = workbook.isSheetHidden(index) || workbook.isSheetVeryHidden(index)
                out.add("## Sheet: ${Markdown.line(sheet.sheetName)}${if (hidden) " (hidden)" else ""}")
                val rows = ArrayList<List<String>>()
                var shownRows = 0
                var widest = 0
                var length = 0
                for (row in sheet) {
                    // The length check stops reading rows of one large sheet early, because Blocks
                    // can only stop after a whole table has been added. Each cell counts its
                    // length plus 3 for separators, so the row ["ab", "c"] adds 2+3+1+3 = 9.
                    if (shownRows >= options.maxRowsPerSheet || length > options.maxChars) {
                        break
                    }
                    // Blank rows still count as read, so shownRows can be compared with
                    // physicalNumberOfRows for the truncation note.
                    shownRows++
                    val cells = row.lastCellNum.toInt().coerceAtLeast(0)
                    // lastCellNum is one past the last cell index, or -1 for a row with no cells,
                    // hence the clamp to 0. The width is taken before the maxColumns cut so the
                    // column note can report the real width.
                    widest = maxOf(widest, cells)
                    val values = (0 until minOf(cells, options.maxColumns)).map { column ->
                        row.getCell(column)?.let(formatter::formatCellValue).orEmpty()
                    }
                    if (values.any { it.isNotBlank() }) { // Drop fully blank rows.
                        rows.add(values)
                        length += values.sumOf { it.length + 3 }
                    }
                }
                out.add(Markdown.table(rows) ?: "_(empty sheet)_")
                val total = sheet.physicalNumberOfRows
                // With maxRowsPerSheet 500 and 2000 rows, this adds "showed 500 of 2000 rows".
                if (shownRows < total) {
                    out.add("[truncated: showed $shownRows of $total rows]")
                }
                if (widest > options.maxColumns) {
                    out.add("[truncated: showed ${options.maxColumns} of $widest columns]")
                }
            }
            if (sheets > options.maxSheets && !out.full) {
                out.add("[truncated: showed ${options.maxSheets} of $sheets sheets]")
            }
            out.result(summary = sheets.unit("sheet"))
        }
    }

    // Slides

    private fun slides(bytes: ByteArray): Extracted {
        val out = Blocks(options.maxChars)
        return SlideShowFactory.create(bytes.inputStream()).use { show ->
            val slides = show.slides
            // Iteration continues after the budget is spent, but each remaining slide is skipped.
            // Slide numbers are 1-based.
            slides.forEachIndexed { index, slide ->
                if (!out.full) {
                    val title = slide.title?.let { Markdown.line(it) }?.takeIf { it.isNotEmpty() }
                    out.add("## Slide ${index + 1}${if (title != null) ": $title" else ""}")
                    // Title placeholders are skipped because the title already appears in the
                    // slide heading.
                    blocks(slide.shapes) { it.placeholderOrNull() !in TITLES }
                        .forEach { (block, tight) -> out.add(block, tight) }
                    // Notes keep only body placeholders and untagged text boxes.
                    val notes = slide.notes?.let { notes ->
                        blocks(notes.shapes) { shape ->
                            val placeholder = shape.placeholderOrNull()
                            placeholder == null || placeholder == Placeholder.BODY
                        }
                    }.orEmpty()
                    if (notes.isNotEmpty()) {
                        // Notes lines are joined with single newlines, whatever their tight flags.
                        out.add("Notes:\n" + notes.joinToString("\n") { it.first })
                    }
                }
            }
            out.result(summary = slides.size.unit("slide"))
        }
    }

    /** Text, group, and table shapes in shape order. */
    private fun blocks(
        shapes: Iterable<Shape<*, *>>,
        include: (Shape<*, *>) -> Boolean,
    ): List<Pair<String, Boolean>> = shapes.flatMap { shape ->
        when (shape) {
            is GroupShape<*, *> -> blocks(shape, include)
            is TableShape<*, *> -> listOfNotNull(
                Markdown.table(
                    (0 until shape.numberOfRows).map { row ->
                        (0 until shape.numberOfColumns).map { column -> shape.getCell(row, column)?.text.orEmpty() }
                    },
                ),
            ).map { it to false }
            is TextShape<*, *> -> if (include(shape)) shape.mapNotNull { paragraph(it) } else emptyList()
            else -> emptyList() // Pictures and charts carry no text.
        }
    }

    /** Keeps bullet depth, so slide text does not flatten into a wall of lines. */
    private fun paragraph(paragraph: TextParagraph<*, *, *>): Pair<String, Boolean>? {
        val text = Markdown.line(paragraph.textRuns.joinToString("") { it.rawText.orEmpty() })
        if (text.isEmpty()) {
            return null
        }
        if (paragraph.bulletStyle == null) {
            return text to false
        }
        // indentLevel is clamped to 0..8, as for Word lists.
        return "${"  ".repeat(paragraph.indentLevel.coerceIn(0, 8))}- $text" to true
    }

    /** Placeholder type of a simple shape, or null for any other shape or an untagged one. */
    private fun Shape<*, *>.placeholderOrNull(): Placeholder? = (this as? SimpleShape<*, *>)?.placeholder

    // Delimited text

    private fun delimited(bytes: ByteArray, separator: Char): Extracted {
        val (rows, total) = Markdown.delimited(bytes.decode(), separator, options.maxRowsPerSheet)
        // The width is measured before columns are cut to maxColumns, so the note reports the full
        // width.
        val widest = rows.maxOfOrNull { it.size } ?: 0
        val table = Markdown.table(rows.map { row -> row.take(options.maxColumns) })
            ?: return Extracted("")
        val truncation = buildList {
            if (rows.size < total) {
                add("[truncated: showed ${rows.size} of $total rows]")
            }
            if (widest > options.maxColumns) {
                add("[truncated: showed ${options.maxColumns} of $widest columns]")
            }
        }
        return Extracted((listOf(table) + truncation).joinToString("\n\n"), summary = total.unit("row"))
    }

    // RTF

    private fun rtf(bytes: ByteArray): Extracted {
        val document = DefaultStyledDocument()
        RTFEditorKit().read(ByteArrayInputStream(bytes), document, 0)
        return Extracted(document.getText(0, document.length).trim())
    }

    // Shared helpers

    /** A leading byte-order mark is not content. */
    private fun ByteArray.decode(): String = String(this, Charsets.UTF_8).removePrefix("\uFEFF")

    /**
     * 1 gives "1 page"; 0 and every other count take the plural, as in "0 pages".
     */
    private fun Int.unit(noun: String): String = if (this == 1) "1 $noun" else "$this ${noun}s"

    /** Names a media type for a failure message instead of printing a bare MIME string. */
    private fun String.describe(): String = when (this) {
        "application/pdf" -> "PDF"
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/msword" -> "Word document"
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.ms-excel" -> "Excel workbook"
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/vnd.ms-powerpoint" -> "PowerPoint presentation"
        "application/rtf" -> "RTF"
        else -> this
    }

    /** Accumulates blocks until the character budget is spent. */
    private class Blocks(private val limit: Int) {
        private val text = StringBuilder()
        private var lastTight = false
        var full = false
            private set

        /**
         * Appends [block], separated from the previous one by a single newline when
         * both are [tight] (list items), so a list stays contiguous instead of
         * splitting every bullet with a blank line.
         */
        fun add(block: String, tight: Boolean = false) {
            if (full) {
                return
            }
            if (text.isNotEmpty()) {
                // The separator is one newline only when this block and the previous one are both
                // tight.
                text.append(if (tight && lastTight) "\n" else "\n\n")
            }
            text.append(block)
            lastTight = tight
            // The block that crosses the limit is kept whole; later blocks are dropped.
            if (text.length > limit) {
                full = true
            }
        }

        /**
         * The second argument is true only when no block crossed the limit.
         */
        fun result(summary: String? = null) = Extracted(
            text.toString().trim(),
            !full,
            summary = summary,
        )
    }

    companion object {
        private val HEADING_STYLE = Regex("(?i)heading\\s*([1-6])")
        /**
         * Matched against whole lines, so text that merely contains "## Page 3" still counts.
         */
        private val PAGE_HEADING = Regex("## Page \\d+")
        private val TITLES = setOf(Placeholder.TITLE, Placeholder.CENTERED_TITLE)

        // Smallest compressed-to-inflated ratio and largest entry size POI accepts when
        // opening zip-based documents, guarding against zip bombs.
        const val MIN_INFLATE_RATIO = 0.01
        /**
         * 100 MiB, which is 104,857,600 bytes.
         */
        const val MAX_ZIP_ENTRY_BYTES = 100L * 1024 * 1024

        // The settings are JVM-wide, so they are applied once.
        private val hardened = AtomicBoolean()

        /** Tightens POI's zip limits to the values above, never loosening stricter ones. */
        fun hardenZipHandling() {
            // Only the first caller applies the limits; compareAndSet makes later constructions
            // return at once.
            if (!hardened.compareAndSet(false, true)) {
                return
            }
            // The lock only orders this code against other code that locks the same class object.
            synchronized(ZipSecureFile::class.java) {
                // The ratio is only raised and the entry size only lowered, so stricter limits set
                // elsewhere survive.
                if (ZipSecureFile.getMinInflateRatio() < MIN_INFLATE_RATIO) {
                    ZipSecureFile.setMinInflateRatio(MIN_INFLATE_RATIO)
                }
                if (ZipSecureFile.getMaxEntrySize() > MAX_ZIP_ENTRY_BYTES) {
                    ZipSecureFile.setMaxEntrySize(MAX_ZIP_ENTRY_BYTES)
                }
            }
        }
    }
}
