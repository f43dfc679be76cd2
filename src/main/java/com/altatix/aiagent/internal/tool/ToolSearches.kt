package com.altatix.aiagent.internal.tool

import com.altatix.aiagent.internal.decision.DecisionFailure
import com.altatix.aiagent.internal.runtime.Failures
import com.altatix.aiagent.tool.ToolSearch
import com.altatix.aiagent.tool.ToolSearchContext
import com.altatix.aiagent.tool.ToolSearchFailure
import com.altatix.aiagent.tool.ToolSpec
import java.util.concurrent.CancellationException

/**
 * Runs [search], falling back to lexical matching when it throws, and returns whichever ranking it
 * produced. Cancellation is left to cancel the caller. [what] only labels the log line.
 */
internal suspend fun rankWithFallback(
    search: ToolSearch,
    context: ToolSearchContext,
    what: String,
): Ranked =
    try {
        Ranked(checked(search.search(context), context), failure = null)
    } catch (cancellation: CancellationException) {
        // CancellationException is itself an Exception, so without this rethrow the catch below
        // would swallow coroutine cancellation and run the fallback instead.
        throw cancellation
    } catch (exception: Exception) {
        Failures.log("Tool search failed for $what; using word overlap instead", exception)
        // The fallback result goes through the same checks. An exception thrown here is not caught
        // and reaches the caller.
        Ranked(checked(LexicalToolSearch.search(context), context), categorize(exception))
    }

/**
 * Ranks [candidates] by [score], best first, keeping only those that get a score. Ties keep the
 * caller's own order.
 */
internal fun <S : Comparable<S>> topRanked(
    candidates: List<ToolSpec>,
    limit: Int,
    score: (ToolSpec) -> S?,
): List<String> =
    candidates
        .withIndex()
        .mapNotNull { (index, spec) -> score(spec)?.let { Triple(spec.name, it, index) } }
        .sortedWith(compareByDescending<Triple<String, S, Int>> { it.second }.thenBy { it.third })
        .take(limit)
        .map { it.first }

/**
 * What to search and score together: the description plus each parameter's name and description.
 * The tool's name is left out.
 */
internal fun searchableText(spec: ToolSpec): String {
    val parameters =
        spec.parameters.properties()
            .orEmpty()
            .entries
            .joinToString(separator = "; ") { (name, schema) ->
                val description = schema.description()?.takeIf(String::isNotBlank)
                // A blank description leaves just the name, e.g. "city", not "city: ".
                listOfNotNull(name, description).joinToString(": ")
            }
    return if (parameters.isEmpty()) spec.description else "${spec.description} Parameters: $parameters"
}

/**
 * Keeps only names that resolve to a candidate, mapped to the candidate's own name, without
 * duplicates and up to the context's limit.
 */
private fun checked(names: List<String>, context: ToolSearchContext): List<String> {
    // aliases map to their real name
    val canonical =
        context.candidates
            .flatMap { spec -> (spec.aliases + spec.name).map { it to spec.name } }
            .toMap()
    // Trim before lookup, and apply distinct after mapping, so an alias and its real name collapse
    // to one entry. The limit then counts unique tools, e.g. ["a ", "aliasOfA", "zz"] gives ["a"].
    return names.mapNotNull { canonical[it.trim()] }.distinct().take(context.limit)
}

/**
 * This when must cover every Kind, so adding one fails to compile until it is mapped. A null kind
 * means the error was not a DecisionFailure.
 */
private fun categorize(error: Exception): ToolSearchFailure =
    when ((error as? DecisionFailure)?.kind) {
        null -> ToolSearchFailure.OTHER
        DecisionFailure.Kind.TIMEOUT -> ToolSearchFailure.TIMEOUT
        DecisionFailure.Kind.PROVIDER_ERROR -> ToolSearchFailure.PROVIDER_ERROR
        DecisionFailure.Kind.MALFORMED_RESPONSE -> ToolSearchFailure.MALFORMED_RESPONSE
    }
