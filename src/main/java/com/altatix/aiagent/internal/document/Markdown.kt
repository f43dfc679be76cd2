package com.altatix.aiagent.internal.document

/**
 * Markdown rendering helpers for document text.
 *
 * [cell] and [line] clean text so it fits a table cell or a single line, [emphasize]
 * wraps styled runs, [code] fences a block, [delimited] parses delimited text into
 * rows of cells, and [table] renders such rows as a Markdown table.
 */
internal object Markdown {
    /**
     * Sanitizes one table cell: the text is trimmed, a literal backslash and a pipe are
     * escaped so the cell cannot break the row, and a line break with the whitespace
     * around it becomes `<br>` so it cannot split the row.
     */
    fun cell(text: String): String =
        text.trim()
            .replace("\\", "\\\\")
            .replace("|", "\\|")
            .replace(Regex("""\s*(\r\n|[\r\n\u000B\u2028\u2029])\s*"""), "<br>")

    /**
     * Folds each run of line breaks, with the whitespace around it, to a single space
     * and trims the result.
     */
    fun line(text: String): String =
        text.replace(Regex("""\s*[\r\n\u000B\u2028\u2029]+\s*"""), " ").trim()

    /**
     * Renders rows as a Markdown table, padding ragged rows to the widest row and
     * sanitizing every cell through [cell]; null when [rows] is empty.
     */
    fun table(rows: List<List<String>>): String? {
        // An empty list yields null rather than a header-only table, since a Markdown table needs
        // a header row.
        if (rows.isEmpty()) return null
        // The column count is the widest row, not the first one.
        val columns = (rows.maxOf { it.size }).coerceAtLeast(1)
        return buildString {
            appendLine(tableRow(columns, rows.first()))
            // The separator row gets no trailing newline; each later row adds its own line break
            // first, so the table never ends with a newline.
            append((0 until columns).joinToString(" | ", prefix = "| ", postfix = " |") { "---" })
            for (row in rows.drop(1)) {
                appendLine().append(tableRow(columns, row))
            }
        }
    }

    /** Wraps text in a fenced code block, lengthening the fence when the text itself contains backticks. */
    fun code(text: String, language: String): String {
        // The opening fence must be longer than any backtick run inside the
        // text, or that run closes the block early.
        val fence = "`".repeat(maxOf(3, (Regex("`+").findAll(text).maxOfOrNull { it.value.length } ?: 0) + 1))
        // For example, text holding a run of four backticks gets a five-backtick fence.
        return "$fence$language\n$text\n$fence"
    }

    /**
     * Applies Markdown emphasis to [text], keeping leading and trailing whitespace
     * outside the markers. Blank text, or no style at all, comes back unchanged.
     */
    fun emphasize(text: String, bold: Boolean, italic: Boolean): String {
        if ((!bold && !italic) || text.isBlank()) return text
        val marker = when {
            bold && italic -> "***"
            bold -> "**"
            else -> "*"
        }
        val start = text.indexOfFirst { !it.isWhitespace() }
        val end = text.indexOfLast { !it.isWhitespace() } + 1
        // For example, "  hi " in bold becomes "  **hi** ".
        return text.substring(0, start) + marker + text.substring(start, end) + marker + text.substring(end)
    }

    /**
     * Splits delimited content into rows of cells, honoring quoted fields with
     * embedded separators, doubled-quote escapes (""), and embedded line breaks.
     * Blank lines outside quoted fields are skipped.
     *
     * [maxRows] caps the rows returned; the second value counts every non-blank
     * row, including those past the cap.
     */
    fun delimited(text: String, separator: Char, maxRows: Int): Pair<List<List<String>>, Int> {
        val rows = mutableListOf<List<String>>()
        var count = 0
        var cells = mutableListOf<String>()
        val cell = StringBuilder()
        var inQuotes = false

        fun endRow() {
            cells.add(cell.toString())
            cell.setLength(0)
            // A blank line leaves a single empty cell and is not counted.
            if (cells.size > 1 || cells[0].isNotEmpty()) {
                count++
                if (rows.size < maxRows) rows.add(cells)
            }
            cells = mutableListOf()
        }

        var index = 0
        while (index < text.length) {
            val c = text[index]
            when {
                // Inside a quoted field, a doubled quote yields one literal quote, and the extra
                // index step skips its second half.
                inQuotes && c == '"' && index + 1 < text.length && text[index + 1] == '"' -> {
                    cell.append('"')
                    index++
                }
                // A quote opens a field only at the start of a cell; a quote later in an unquoted
                // cell is kept as text.
                c == '"' && (inQuotes || cell.isEmpty()) -> inQuotes = !inQuotes
                !inQuotes && c == separator -> {
                    cells.add(cell.toString())
                    cell.setLength(0)
                }
                !inQuotes && (c == '\n' || c == '\r') -> {
                    // CRLF counts as one break, and a lone CR also ends a row.
                    if (c == '\r' && index + 1 < text.length && text[index + 1] == '\n') index++
                    endRow()
                }
                else -> cell.append(c)
            }
            index++
        }
        // Flushes a last row that has no line break after it; text ending in a break leaves
        // nothing here, so no extra row is added.
        if (cell.isNotEmpty() || cells.isNotEmpty()) endRow()
        return rows to count
    }

    private fun tableRow(columns: Int, cells: List<String>): String =
        (0 until columns).joinToString(" | ", prefix = "| ", postfix = " |") { cell(cells.getOrNull(it).orEmpty()) }
}
