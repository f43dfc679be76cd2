/*
 * Ranks candidate tools by how many word tokens they share with the query. search picks the query
 * text, reduces it to a token set with tokens, and hands topRanked the candidates, the limit and a
 * scoring function. That function tokenizes each tool's name and searchable text the same way and
 * counts the tokens shared with the query.
 */
package com.altatix.aiagent.internal.tool

import com.altatix.aiagent.tool.ToolSearch
import com.altatix.aiagent.tool.ToolSearchContext

/** [ToolSearch] that ranks tools by token overlap between the query and each tool's text. */
internal object LexicalToolSearch : ToolSearch {
    override suspend fun search(context: ToolSearchContext): List<String> {
        // A null or blank explicit query falls back to the user's text for this turn.
        val query = context.query?.takeIf { it.isNotBlank() } ?: context.turn.userText
        val queryTokens = tokens(query)
        // An empty token set or a limit below 1 returns an empty list without scoring any
        // candidate.
        if (queryTokens.isEmpty() || context.limit < 1) return emptyList()
        return topRanked(context.candidates, context.limit) { spec ->
            val candidateTokens = tokens(spec.name.replace('_', ' ') + " " + searchableText(spec))
            val overlap = candidateTokens.intersect(queryTokens).size
            // A candidate that shares no token with the query gets a null score instead of 0.
            overlap.takeIf { it > 0 }
        }
    }

    /** Lowercased tokens with stopwords removed, stemmed just enough that "bills" matches "bill". */
    fun tokens(text: String): Set<String> =
        text
            .lowercase()
            .split(SEPARATOR)
            .filter { it.length >= MIN_TOKEN_LENGTH && it !in STOPWORDS }
            .map { if (it.length >= MIN_PLURAL_LENGTH && it.endsWith('s')) it.dropLast(1) else it }
            .toSet()

    /**
     * Splits on runs of any characters that are neither Unicode letters nor digits.
     */
    private val SEPARATOR = Regex("[^\\p{L}\\p{N}]+")

    /**
     * Tokens shorter than three characters, such as "to" or "id", are dropped.
     */
    private const val MIN_TOKEN_LENGTH = 3
    /**
     * A trailing "s" is cut only from tokens of five or more characters, so "bills" becomes "bill"
     * but "bus" stays. Query and tool text are stemmed alike, so "class" becomes "clas" on both
     * sides.
     */
    private const val MIN_PLURAL_LENGTH = 5

    /**
     * Stopwords are checked against the lowercased tokens before the plural "s" is cut.
     */
    private val STOPWORDS =
        setOf(
            "the",
            "and",
            "for",
            "with",
            "that",
            "this",
            "from",
            "what",
            "how",
            "can",
            "you",
            "your",
            "are",
            "was",
            "were",
            "have",
            "has",
            "had",
            "will",
            "would",
            "could",
            "should",
            "into",
            "about",
            "all",
            "any",
            "its",
            "not",
            "but",
            "our",
            "they",
            "them",
            "then",
            "than",
            "there",
            "here",
            "which",
            "who",
            "when",
            "where",
            "why",
            "does",
            "did",
            "just",
            "also",
            "some",
            "more",
            "most",
            "very",
            "been",
            "being",
            "one",
            "out",
            "get",
            "got",
            "need",
            "want",
            "please",
            "user",
            "tool",
            "help",
        )
}
