package com.altatix.aiagent.internal.document

/**
 * Minimal HTML → markdown conversion. Not a parser: it handles the structural
 * tags that carry meaning (headings, emphasis, list items, tables, block
 * breaks) with regexes and strips everything else.
 *
 * Tables are the one construct whose structure must survive whole, so they are
 * hoisted out, rendered as a GFM table ([Markdown.table]), and restored — the
 * cell content still flows through the ordinary inline/entity pipeline.
 */
internal object Html {

    /**
     * HTML to markdown-ish text. This does NOT neutralize injected directives.
     */
    fun toMarkdown(html: String): String {
        val stash = ArrayList<String>()
        var out = html.replace("\u0000", "")               // NUL is reserved for the table placeholders
        out = dropped.replace(out, " ")                    // code and comments carry no text
        // Tables go first, before any tag is removed, so rows and cells can still be found.
        out = tables.replace(out) { toMarkdownTable(it, stash) }
        out = headings.replace(out) { toMarkdownHeading(it) }
        out = items.replace(out, "\n- ")                  // each <li> starts with the marker itself,
        out = Regex("(?i)</li\\s*>").replace(out, "")     // so the closing tag must add nothing
        out = strong.replace(out) { Markdown.emphasize(it.groupValues[2], true, false) }
        out = emphasis.replace(out) { Markdown.emphasize(it.groupValues[2], false, true) }
        out = breaks.replace(out, "\n")
        out = tags.replace(out, "")                        // whatever structure remains is decoration
        // Decoding comes after the tag strip so that escaped markup like "&lt;b&gt;" survives as
        // literal text.
        out = decode(out)
        // Restored after decode because cell text was already decoded by inline. Decoding it again
        // would turn "&amp;lt;" into "<".
        out = Regex("\u0000(\\d+)\u0000").replace(out) { stash[it.groupValues[1].toInt()] }
        // Spaces are collapsed per line, and at most one blank line is kept in a row.
        return out
            .lines()
            .map { it.replace(Regex("[ \\t\\u00A0]+"), " ").trim() }
            .joinToString("\n")
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
    }

    private fun toMarkdownTable(match: MatchResult, stash: ArrayList<String>): CharSequence {
        val rows = rows.findAll(match.groupValues[1])
            .map { row -> cells.findAll(row.groupValues[1]).map { inline(it.groupValues[2]) }.toList() }
            .filter { it.isNotEmpty() }
            .toList()
        // Rendered by Markdown.table; when it yields nothing the table becomes a line break.
        val table = Markdown.table(rows)
        return if (table == null) "\n" else {
            stash.add(table)
            "\n\n\u0000${stash.size - 1}\u0000\n\n"   // home-made token survives the tag strip
        }
    }

    private fun toMarkdownHeading(match: MatchResult): CharSequence {
        // The pattern allows only 1 to 6, so toInt cannot fail.
        val level = match.groupValues[1].toInt()
        val text = Markdown.line(inline(match.groupValues[2]))
        return "\n\n${"#".repeat(level)} $text\n\n"
    }

    /** A single line of HTML (no block structure) — for table cells and headings. */
    private fun inline(html: String): String =
        decode(tags.replace(html.replace(Regex("(?i)<br\\s*/?>"), " "), ""))
            .replace(Regex("\\s+"), " ").trim()

    // ── Entities ────────────────────────────────────────────────────────────

    private fun decode(text: String): String {
        var out = numeric.replace(text, ::decodeNumeric)
        for ((entity, value) in named) out = out.replace(entity, value)
        return out.replace("&amp;", "&")                  // last, so it cannot double-decode
    }

    private fun decodeNumeric(match: MatchResult): CharSequence {
        val body = match.groupValues[1]
        // Only a lowercase x marks hex, so "&#65;" and "&#x41;" both give "A".
        val code = if (body.startsWith("x")) body.drop(1).toIntOrNull(16) else body.toIntOrNull()
        // An ampersand stays escaped until the last pass, so the named pass cannot decode it again.
        if (code == '&'.code) return "&amp;"
        // No NUL, and no out-of-range code points from a malformed reference.
        return if (code != null && Character.isValidCodePoint(code) && code != 0) String(Character.toChars(code)) else match.value
    }

    /**
     * The backreference requires the closing tag to match the opening name, and lazy matching
     * stops at the first such tag.
     */
    private val dropped = Regex("(?is)<(script|style|noscript|template|head)\\b[^>]*>.*?</\\1\\s*>|<!--.*?-->")
    private val tables = Regex("(?is)<table\\b[^>]*>(.*?)</table\\s*>")
    private val rows = Regex("(?is)<tr\\b[^>]*>(.*?)</tr\\s*>")
    private val cells = Regex("(?is)<t([dh])\\b[^>]*>(.*?)</t\\1\\s*>")
    private val headings = Regex("(?is)<h([1-6])\\b[^>]*>(.*?)</h\\1\\s*>")
    private val items = Regex("(?i)<li\\b[^>]*>")
    private val strong = Regex("(?is)<(b|strong)\\b[^>]*>(.*?)</\\1\\s*>")
    private val emphasis = Regex("(?is)<(i|em)\\b[^>]*>(.*?)</\\1\\s*>")
    private val breaks = Regex("(?i)<br\\s*/?>|</?(p|div|ul|ol|li|section|article|header|footer|blockquote|pre|tr|table)\\b[^>]*>")
    private val tags = Regex("<[^>]*>")
    private val numeric = Regex("&#(x[0-9a-fA-F]{1,6}|[0-9]{1,7});")

    private val named = mapOf(
        "&nbsp;" to " ",
        "&lt;" to "<",
        "&gt;" to ">",
        "&quot;" to "\"",
        "&#39;" to "'",
        "&apos;" to "'",
    )
}
