package com.altatix.aiagent.telemetry

import com.altatix.aiagent.AgentDsl
import com.altatix.aiagent.message.TokenUsage

/**
 * A price book: model id -> [ModelPrice], with prefix matching. This is how the SDK turns token COUNTS (a certainty) into
 * a dollar ESTIMATE (the caveat):
 *
 * ```kotlin
 * val prices = PriceBook.build {
 *   price("gpt-4o-mini", ModelPrice(0.15, 0.60))
 *   price("claude-sonnet-*", ModelPrice(3.0, 15.0))   // prefix match for a model family
 * }
 * val estimate = prices.cost(usage, "openai:gpt-4o-mini")  // matches across the provider prefix
 * ```
 *
 * Lookup accepts a full `"provider:model"` id or the bare model, an exact match beats any prefix, and the longest prefix wins.
 * Use [PriceBook.EMPTY] to opt out of pricing entirely. [cost] returns null when nothing prices the model, never a wrong number.
 */
class PriceBook private constructor(
    private val exact: Map<String, ModelPrice>,
    private val prefixes: List<Pair<String, ModelPrice>>,
) {
    /** Collects prices; finish with [build]. */
    @AgentDsl
    class Builder {
        /**
         * Later calls for the same key overwrite earlier ones, and build() copies this map, so the
         * finished book does not change if the builder is used again.
         */
        private val exact = LinkedHashMap<String, ModelPrice>()
        private val prefixes = ArrayList<Pair<String, ModelPrice>>()

        /** Price a model. Keys ending in `*` are prefix patterns (`"claude-*"`); others match exactly. */
        fun price(
            model: String,
            price: ModelPrice,
        ): Builder =
            apply {
                // A blank key would otherwise produce an empty prefix or an empty exact key. This
                // throws IllegalArgumentException.
                require(model.isNotBlank()) { "A price needs a model" }
                if (model.endsWith("*")) {
                    // The provider is dropped, so "anthropic:claude-*" is stored as "claude-". A
                    // lone "*" becomes an empty prefix that matches every model.
                    prefixes.add(model.removeSuffix("*").substringAfter(':') to price)
                } else {
                    // putIfAbsent means an explicitly registered bare key always wins over the
                    // alias, whichever was registered first.
                    exact[model] = price
                    // Also index the bare model so a "provider:model" lookup id matches without the prefix.
                    if (':' in model) exact.putIfAbsent(model.substringAfter(':'), price)
                }
            }

        /** Assemble the [PriceBook], prefixes ordered longest first so the most specific one wins. */
        fun build(): PriceBook =
            PriceBook(
                exact = exact.toMap(),
                prefixes = prefixes.sortedByDescending { it.first.length },
            )
    }

    /** Cost for [usage] under the first of [models] we can price; null when none match. */
    fun cost(
        usage: TokenUsage,
        vararg models: String?,
    ): Cost? = models.firstNotNullOfOrNull { priceOf(it) }?.cost(usage)

    /** The price registered for a model id, or null. */
    fun priceOf(model: String?): ModelPrice? {
        // Returning null lets cost() move on to its next candidate id.
        if (model.isNullOrBlank()) return null
        val bare = model.substringAfter(':') // accept "provider:model" or bare
        // The full id is checked first, so "openai:gpt-4o-mini" beats a bare "gpt-4o-mini" entry,
        // and any exact entry beats a prefix.
        exact[model]?.let { return it }
        exact[bare]?.let { return it }
        // Prefixes are sorted longest first, so the first match is the most specific.
        return prefixes.firstOrNull { (p, _) -> model.startsWith(p) || bare.startsWith(p) }?.second
    }

    companion object {
        /** A price book with no prices, pricing always resolves to null. */
        val EMPTY: PriceBook = PriceBook(emptyMap(), emptyList())

        /** Manual-construction entry point. */
        fun builder(): Builder = Builder()

        /** Configure a builder in one block and [Builder.build] it. */
        inline fun build(configure: Builder.() -> Unit): PriceBook = Builder().apply(configure).build()
    }
}
