package com.altatix.aiagent.suggestion

import com.altatix.aiagent.AgentBuilder
import com.altatix.aiagent.AgentDsl
import com.altatix.aiagent.AgentPlugin
import com.altatix.aiagent.model.ModelPurpose
import com.altatix.aiagent.turn.TurnContext
import com.altatix.aiagent.turn.TurnResult
import java.time.Duration

/**
 * Installs a finisher that appends follow-up suggestions to a turn as a
 * [TurnOutput][com.altatix.aiagent.output.TurnOutput] of kind [OUTPUT_KIND].
 *
 * ```
 * Suggestions {
 *     count = 3
 *     language { it.metadata["language"] }
 * }
 * ```
 */
object Suggestions : AgentPlugin<Suggestions.Config> {
    /** The [TurnOutput.kind][com.altatix.aiagent.output.TurnOutput.kind] Suggestions appends. */
    const val OUTPUT_KIND = "suggestions"

    /** Metadata key set when the user taps a suggestion — value is the [Suggestion.id]. */
    const val TAPPED_METADATA = "suggestion.id"

    override val name = "suggestions"

    override fun createConfig() = Config()

    override fun install(agent: AgentBuilder, config: Config) {
        // Both checks run before the finisher is added, so an out-of-range config fails at install
        // and no finisher is registered.
        require(config.count in 1..10) { "count must be between 1 and 10" }
        require(config.maxWords >= 1 && config.maxChars >= 10) {
            "maxWords must be at least 1 and maxChars at least 10"
        }
        agent.finisher(FollowUpFinisher(config))
    }

    /**
     * The suggestions in [result], or empty when the turn carried none. Items
     * missing an id or a text are skipped.
     */
    fun of(result: TurnResult): List<Suggestion> =
        result.outputs
            .filter { it.kind == OUTPUT_KIND }
            .flatMap { output ->
                output.data.path("items").mapNotNull { item ->
                    val id = item.path("id").asText(null)
                    // path never returns null; a missing field gives a missing node, and
                    // asText(null) turns that into null.
                    val text = item.path("text").asText(null)
                    // An item lacking either field is dropped quietly rather than failing the
                    // whole list.
                    if (id != null && text != null) Suggestion(id, text) else null
                }
            }

    /**
     * Metadata to `send(...)` when the user taps [suggestion] in the client
     * app.
     */
    fun tappedMetadata(suggestion: Suggestion): Map<String, String> = mapOf(TAPPED_METADATA to suggestion.id)

    @AgentDsl
    class Config {
        /** Model used for the call. */
        var model: String? = null

        /** Purpose tag for the call; defaults to "suggestion". */
        var purpose: String = ModelPurpose.SUGGESTION

        /** How many suggestions to ask for. Default 3. */
        var count: Int = 3

        /** Soft word-count cap each suggestion. Default 10. */
        var maxWords: Int = 10

        /** Character cap each suggestion. Default 80. */
        var maxChars: Int = 80

        /** How long to wait for the call before giving up. Default 8 seconds. */
        var timeout: Duration = Duration.ofSeconds(8)

        /** Sampling temperature for the call. Default 0.4. */
        var temperature: Double = 0.4

        /**
         * Returns `true` to skip the call for a finished turn.
         * Default: skip when the turn didn't finish or its text is blank.
         */
        var skipWhen: (TurnContext, TurnResult) -> Boolean = { _, result ->
            !result.finished || result.text.isBlank()
        }

        /** Extra style rules for the suggestion call. */
        fun rules(vararg rules: String) {
            // Each call appends, so repeated calls add to the rules instead of replacing them.
            this.rules += rules
        }

        /**
         * The reply language for the suggestions. Default:
         * `metadata["language"]`.
         */
        fun language(block: (TurnContext) -> String?) {
            // Replaces the default lookup; the last call wins.
            language = block
        }

        /**
         * The user's current local date and time for the suggestions.
         * Default: `metadata["local_time"]`.
         */
        fun localTime(block: (TurnContext) -> String?) {
            localTime = block
        }

        internal val rules = ArrayList<String>()
        internal var language: (TurnContext) -> String? = { it.metadata["language"] }
        internal var localTime: (TurnContext) -> String? = { it.metadata["local_time"] }
    }
}
