/*
 * Produces follow-up suggestions after an assistant turn, unless config.skipWhen says to skip. It
 * builds a transcript from the user text, the answer and the titles or types of card outputs that
 * can be decoded. It then asks the configured model, with tools disabled, for a JSON list of
 * suggestions. The parsed items are cleaned, filtered and capped, and come back as at most one
 * suggestions output.
 */
package com.altatix.aiagent.suggestion

import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelParameters
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ToolChoice
import com.altatix.aiagent.output.FinishContext
import com.altatix.aiagent.output.TurnFinisher
import com.altatix.aiagent.output.TurnOutput
import com.altatix.aiagent.turn.TurnContext
import com.altatix.aiagent.widget.Widgets
import java.time.Duration

internal class FollowUpFinisher(private val config: Suggestions.Config) : TurnFinisher {

    override val id: String = "suggestions"

    override val timeout: Duration get() = config.timeout

    override suspend fun finish(context: FinishContext): List<TurnOutput> {
        if (config.skipWhen(context.turn, context.result)) return emptyList()

        // Outputs that Widgets.decode cannot turn into a card are dropped, as are cards with
        // neither a title nor a type; the title is used ahead of the type.
        val visibleCards = context.outputs
            .mapNotNull { Widgets.decode(it) }
            .mapNotNull { card -> card.title ?: card.type }
        val transcript = buildString {
            // Each side is cut to MAX_INPUT_CHARS (4,000) characters, which keeps the prompt
            // bounded on long turns.
            appendLine("User: ${context.turn.userText.take(MAX_INPUT_CHARS)}")
            appendLine("Assistant: ${context.result.text.take(MAX_INPUT_CHARS)}")
            if (visibleCards.isNotEmpty()) {
                appendLine("Cards shown with the answer: ${visibleCards.joinToString("; ")}")
            }
        }

        val response = context.model(config.purpose, config.model).generate(
            ModelRequest(
                system = system(context.turn),
                messages = listOf(UserMessage(transcript)),
                toolChoice = ToolChoice.NONE,
                parameters = ModelParameters(
                    temperature = config.temperature,
                    maxOutputTokens = 400,
                ),
                purpose = config.purpose,
            ),
        )

        // The "suggestions" key matches the JSON shape that the system prompt asks for.
        val cleaned = SuggestionText.parseList(response.message.text, "suggestions")
            .map(SuggestionText::clean)
        // The order matters: length and word limits come first, then echoes of the user's own
        // message, then case-insensitive duplicates (the first is kept), then the cap; for example
        // ["Show more", "show more", ""] with count 3 yields ["Show more"].
        val kept = cleaned
            .filter { it.isNotEmpty() && it.length <= config.maxChars && it.split(Regex("\\s+")).size <= config.maxWords }
            .filterNot { it.equals(context.turn.userText.trim(), ignoreCase = true) }
            .distinctBy { it.lowercase() }
            .take(config.count)
        // If no usable text is left, nothing is returned at all rather than an empty list widget.
        if (kept.isEmpty()) return emptyList()

        val turnId = context.turn.turnId
        // Item ids combine the turn id and the position, so turn "t7" gives "t7:0" and "t7:1".
        return listOf(
            TurnOutput(
                kind = Suggestions.OUTPUT_KIND,
                id = "suggestions-$turnId",
                data = Widgets.mapper.valueToTree(
                    mapOf("items" to kept.mapIndexed { index, text -> mapOf("id" to "$turnId:$index", "text" to text) }),
                ),
            ),
        )
    }

    private fun system(turn: TurnContext): String = buildString {
        appendLine("You write the next messages a user is likely to send to an assistant, shown to them as tappable suggestions.")
        appendLine("Write exactly ${config.count}. Rules:")
        appendLine("- Each one is a complete, ready-to-send message in the user's voice (first person), not a question to the user.")
        appendLine("- At most ${config.maxWords} words. Concrete and specific to this conversation; no generic filler.")
        appendLine("- Follow the conversation's topic. Never suggest something the assistant cannot help with.")
        appendLine("- Do not repeat the user's last message or what the answer already covered.")
        // The time rule is added only when a local time can be formatted for this turn.
        SuggestionText.localTime(config.localTime(turn))?.let {
            appendLine("- The user's local time is $it: do not suggest things that belong to a time of day that has passed.")
        }
        val language = SuggestionText.language(config.language(turn)) ?: "the language of the conversation"
        appendLine("- Language: $language.")
        config.rules.forEach { rule -> appendLine("- $rule") }
        appendLine("""Answer with JSON only: {"suggestions": ["...", "..."]}""")
    }

    private companion object {
        const val MAX_INPUT_CHARS = 4_000
    }
}
