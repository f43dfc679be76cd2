package com.altatix.aiagent.store

import com.altatix.aiagent.memory.Memory

public data class ConversationActivity(
    /** Scope key of the conversation's owner, if any. */
    val ownerKey: String?,
    /** Display title for the conversation's latest turn, or null when it has no usable text. */
    val title: String?,
) {

    public companion object {

        /** Maximum length, in code points, of a non-null [of] title before it is ellipsized. */
        public const val MAX_TITLE_CHARS: Int = 80

        /** Suffix appended to titles cut at [MAX_TITLE_CHARS]. */
        private const val ELLIPSIS = "…"
        private val WHITESPACE = Regex("\\s+")

        /**
         * Derives a [ConversationActivity] from [turn]'s scope and its message [text].
         */
        public fun of(turn: TurnRecord, text: String): ConversationActivity = ConversationActivity(
            ownerKey = Memory.scopeKey(turn.scope),
            title = titleOf(text),
        )

        /**
         * Builds the title from [text]: first non-blank line, trimmed, internal whitespace collapsed
         * to single spaces, capped by code-point count at [MAX_TITLE_CHARS].
         */
        public fun titleOf(text: String): String? {
            // Null when every line is blank, including empty text.
            val line = text.lineSequence()
                .map { it.trim() }
                .firstOrNull { it.isNotEmpty() } ?: return null
            val collapsed = line.replace(WHITESPACE, " ")
            if (collapsed.codePointCount(0, collapsed.length) <= MAX_TITLE_CHARS) return collapsed
            // Leaves room for the one-char ellipsis: 80 - 1 = 79 code points kept. The count
            // already exceeds 80, so the offset exists.
            val end = collapsed.offsetByCodePoints(0, MAX_TITLE_CHARS - ELLIPSIS.length)
            val cut = collapsed.substring(0, end)
            val breakAt = cut.lastIndexOf(' ')
            // Cuts at the last space only if that keeps at least 40 chars; otherwise keeps the
            // mid-word cut.
            val kept = if (breakAt >= MAX_TITLE_CHARS / 2) cut.substring(0, breakAt) else cut
            // Drops a trailing space left by the cut before the ellipsis.
            return kept.trimEnd() + ELLIPSIS
        }
    }
}
