package com.altatix.aiagent.skill

/**
 * Parses a Markdown skill document into a [SkillDefinition].
 *
 * A skill is a Markdown file with an optional YAML frontmatter block:
 *
 * ```markdown
 * ---
 * name: greeting
 * description: Greet the user the way the company expects.
 * allowed-tools: [get_customer]
 * ---
 * # Skill
 *
 * When greeting a customer, call get_customer first and use their name.
 * ```
 *
 * The frontmatter is optional. The fields read are `id`, `name`, `description`, `allowed-tools`,
 * `version` and `always-on`; the skill id is taken from `id`, then `name` (defaulting to the
 * directory name in [fromResource]). `allowed-tools` is enforced as a tool allowlist (see
 * [SkillDefinition.tools]). Other fields are read as-is and ignored — this is a deliberately
 * practical subset of YAML, not a full parser.
 */
object SkillMarkdown {

    /**
     * Parses a skill given its full [text] (frontmatter plus body); [fallbackId] is used when the
     * frontmatter declares no `id` or `name`. Throws if there is no usable id.
     */
    fun parse(text: String, fallbackId: String? = null): SkillDefinition {
        // Drops CRLF endings, a leading BOM and leading whitespace, so the "---\n" check below
        // sees the real first line.
        val content = text.replace("\r\n", "\n").removePrefix("\uFEFF").trimStart()
        val frontmatter: Map<String, Any?>
        val body: String
        if (content.startsWith("---\n")) {
            // Searching from index 3 keeps the opening "---" from matching, so close is -1 when
            // unterminated and exactly 3 when the header is empty ("---\n---").
            val close = content.indexOf("\n---", startIndex = 3)
            require(close > 0) { "Skill frontmatter is not terminated with '---'" }
            frontmatter = frontmatter(
                if (close > 3) {
                    content.substring(4, close)
                } else {
                    ""
                }
            )
            // Skips the four characters of "\n---" that close the header.
            body = content.substring(close + 4).trimStart('\n')
        } else {
            frontmatter = emptyMap()
            body = content
        }

        val id = frontmatter.str("id")
            ?: frontmatter.str("name")
            ?: fallbackId
            ?: throw IllegalArgumentException("Skill needs an 'id' or 'name' in its frontmatter")
        // A flow list such as "[a, 'b']" arrives as a single string and is split on commas here.
        val allowed = when (val tools = frontmatter["allowed-tools"]) {
            is List<*> -> tools.map { it.toString() }
            is String -> tools.trim().removeSurrounding("[", "]").split(',').map { scalar(it.trim()) }
            else -> emptyList()
        }
        return SkillDefinition(
            id = id,
            description = frontmatter.str("description").orEmpty(),
            instructions = body.trim(),
            tools = allowed.map { it.trim() }.filter { it.isNotEmpty() }.toSet(),
            name = frontmatter.str("name") ?: id,
            version = frontmatter.str("version") ?: "1",
            alwaysOn = frontmatter.str("always-on")?.toBooleanStrictOrNull() ?: false
        )
    }

    /**
     * Loads a skill from a classpath resource, e.g. `skills/greeting/SKILL.md` — the skill id is
     * that file's directory name unless the frontmatter sets `id` or `name`.
     */
    fun fromResource(
        path: String,
        classLoader: ClassLoader = Thread.currentThread().contextClassLoader
    ): SkillDefinition {
        val stream = classLoader.getResourceAsStream(path.removePrefix("/"))
            ?: throw IllegalArgumentException("Skill resource '$path' not found")
        // "skills/greeting/SKILL.md" gives "greeting"; a path with no directory gives null.
        val defaultId = path.substringBeforeLast('/', "").substringAfterLast('/')
            .ifEmpty { null }
        return stream.bufferedReader().use { parse(it.readText(), defaultId) }
    }

    /** Minimal `key: value` / `key: >` / `key: |` / nested-list reader for the frontmatter header. */
    private fun frontmatter(header: String): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        val lines = header.lines()
        var i = 0
        while (i < lines.size) {
            val line = lines[i++]
            val colon = line.indexOf(':')
            // Skips stray indented lines, comments and lines with no key before the colon.
            if (line.isBlank() || line[0].isWhitespace() || line.startsWith("#") || colon <= 0) continue
            val key = line.substring(0, colon).trim().lowercase()
            val rest = line.substring(colon + 1).trim()

            // Collect indented / list-item continuation lines that belong to this key.
            val block = mutableListOf<String>()
            while (i < lines.size) {
                val next = lines[i]
                // Indented lines and lines starting with "-" at column 0 belong to the key above;
                // the first non-indented, non-dash line ends the block.
                if (next.isBlank() || next[0].isWhitespace() || next.startsWith("-")) {
                    block.add(lines[i++])
                } else {
                    break
                }
            }
            val trimmedBlock = block.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            map[key] = when {
                rest.startsWith("|") || rest.startsWith(">") -> blockScalar(rest.startsWith(">"), block)
                rest.isEmpty() && trimmedBlock.isNotEmpty() && trimmedBlock.all { it.startsWith("-") } ->
                    trimmedBlock.map { scalar(it.removePrefix("-").trim()) }
                // Only a leading quote selects quoted parsing; otherwise the value and its
                // continuation lines are joined with spaces, e.g. "a" plus "  b" gives "a b".
                rest.isNotEmpty() && rest[0] in "\"'" -> scalar(rest)
                else -> (listOf(rest) + trimmedBlock).filter { it.isNotEmpty() }.joinToString(" ")
            }
        }
        return map
    }

    /** `>` folds lines into one paragraph; `|` keeps newlines as-is. */
    private fun blockScalar(folded: Boolean, block: List<String>): String {
        // Strips the smallest shared indent, so "  a" and "    b" become "a" and "  b".
        val minIndent = block.filter { it.isNotBlank() }.minOfOrNull { line -> line.indexOfFirst { !it.isWhitespace() } }
            ?: 0
        val lines = block.map { if (it.isBlank()) "" else it.substring(minIndent).trimEnd() }.dropLastWhile { it.isEmpty() }
        if (!folded) return lines.joinToString("\n")
        val out = StringBuilder()
        lines.forEachIndexed { index, line ->
            when {
                line.isEmpty() -> out.append('\n')
                // Adjacent non-empty lines are joined with a space and a blank line becomes a
                // newline, so ["a", "b", "", "c"] gives "a b\nc".
                index > 0 && lines[index - 1].isNotEmpty() -> out.append(' ').append(line)
                else -> out.append(line)
            }
        }
        return out.toString()
    }

    private fun scalar(value: String): String = when {
        value.length >= 2 && value.startsWith('"') && value.endsWith('"') ->
            value.substring(1, value.length - 1)
                .replace(Regex("\\\\(.)")) { m -> if (m.groupValues[1] == "n") "\n" else if (m.groupValues[1] == "t") "\t" else m.groupValues[1] }
        value.length >= 2 && value.startsWith('\'') && value.endsWith('\'') ->
            value.substring(1, value.length - 1).replace("''", "'")
        else -> value
    }

    private fun Map<String, Any?>.str(key: String): String? = when (val value = this[key]) {
        is List<*> -> value.joinToString(", ")
        is String -> value
        else -> null
    }
}
