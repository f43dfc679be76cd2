package com.altatix.aiagent.suggestion

import com.altatix.aiagent.widget.Widgets
import com.fasterxml.jackson.databind.JsonNode
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.util.Locale

/** Text helpers for parsing and cleaning model output. */
object SuggestionText {
    private const val TIME_MAX_CHARS = 64
    private const val LANGUAGE_MAX_CHARS = 35
    private val bcp47 = Regex("^[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8}){0,3}$")

    /** The ISO 639 language codes known to [Locale]. */
    private val isoLanguages: Set<String> by lazy {
        Locale.getISOLanguages().toSet()
    }

    /** Lowercased English language name to English language name, for input that isn't a known
     *  language tag ("german"). Only names made of letters and spaces are kept; lookup is exact. */
    private val languageNames: Map<String, String> by lazy {
        Locale.getISOLanguages()
            .map { Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH) }
            .filter { it.isNotBlank() && it.all { c -> c.isLetter() || c == ' ' } }
            .associateBy { it.lowercase() }
    }

    /** The parsed `{...}` block in [text], or null if it isn't JSON. */
    fun json(text: String): JsonNode? {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        // A missing '}', or one before '{', gives null. The span runs from the first '{' to the
        // last '}', so two separate objects in one reply don't parse and also give null.
        if (start < 0 || end <= start) return null
        return runCatching { Widgets.mapper.readTree(text.substring(start, end + 1)) }.getOrNull()
    }

    /** The string array [field] in the `{...}` block of [text]; empty when absent, never null. */
    fun parseList(text: String, field: String): List<String> =
        json(text)?.path(field)?.takeIf { it.isArray }
            ?.mapNotNull { element -> element.takeIf { it.isTextual }?.asText() }
            ?: emptyList()

    /** The English language name with the tag appended when it differs ("German (de-DE)"), or just
     *  the tag, for a known ISO language tag. Other input is looked up in the English-name table,
     *  exactly. Null when unrecognizable. */
    fun language(raw: String?): String? {
        val value = raw?.trim()?.takeIf { it.length in 2..LANGUAGE_MAX_CHARS } ?: return null
        if (bcp47.matches(value)) {
            val locale = Locale.forLanguageTag(value)
            // A well-formed tag whose language isn't known falls through to the name lookup.
            if (locale.language.isNotEmpty() && locale.language in isoLanguages) {
                val name = locale.getDisplayLanguage(Locale.ENGLISH)
                // getDisplayLanguage falls back to the code itself when it has no name, and then
                // only the tag is returned. "de-DE" gives "German (de-DE)".
                return if (name.isNotBlank() && name != locale.language) "$name (${locale.toLanguageTag()})"
                else locale.toLanguageTag()
            }
        }
        return languageNames[value.lowercase()]
    }

    /**
     * [raw] parsed as an ISO local time ("18:45"), local date-time ("2026-07-04T18:45"),
     * offset date-time or zoned date-time, in that order, and written back in ISO form;
     * null when none of them parses.
     */
    fun localTime(raw: String?): String? {
        val value = raw?.trim()?.takeIf { it.length in 4..TIME_MAX_CHARS } ?: return null
        // The order matters because each parser rejects parts it doesn't model, so a plain time is
        // tried first and a zone region id last. toString rewrites the value, so "18:45:00" comes
        // back as "18:45".
        val parsers: List<(CharSequence) -> Any> = listOf(
            LocalTime::parse, LocalDateTime::parse, OffsetDateTime::parse, ZonedDateTime::parse,
        )
        for (parse in parsers) {
            runCatching { parse(value).toString() }.getOrNull()?.let { return it }
        }
        return null
    }

    /** Strip leading bullets and numbering and surrounding quotes from a plain-text line. */
    fun clean(text: String): String = text.trim()
        .removePrefix("-").removePrefix("•").trim()
        .replace(Regex("^\\d+[.)]\\s*"), "")
        .trim('"', '\u201C', '\u201D', ' ')
}
