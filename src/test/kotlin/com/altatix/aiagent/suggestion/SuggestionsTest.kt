/*
 * Tests the Suggestions plugin. After each turn it asks the model for follow-ups under purpose
 * "suggestion", then cleans, de-duplicates and caps them onto the turn result. FollowUpModel
 * answers with a deliberately messy list, so the expected output shows which items survive.
 */
package com.altatix.aiagent.suggestion

import com.altatix.aiagent.Agent
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ModelStreamListener
import com.altatix.aiagent.turn.TurnRequest
import com.fasterxml.jackson.databind.ObjectMapper
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class SuggestionsTest {
    /**
     * Answers the user about the last word they wrote; asked for suggestions, proposes follow-ups
     * on that word, plus a case-duplicate, an echo of the user's message and an overlong one.
     */
    private class FollowUpModel : ModelClient {
        /**
         * Holds only the suggestion requests' system prompts. Ordinary turn calls are not
         * recorded.
         */
        val systems = mutableListOf<String>()

        override suspend fun generate(request: ModelRequest, stream: ModelStreamListener?): ModelResponse {
            val user = request.messages.last().text
            if (request.purpose != "suggestion") return ModelResponse(AssistantMessage(text = "Here is $user"))
            systems += request.system.orEmpty()
            // The suggestion request's last message starts with "User: " and the user's text. The
            // topic is its last word, so "Show me pasta" gives "pasta".
            val said = user.lines().first().removePrefix("User: ")
            val topic = said.substringAfterLast(' ')
            // The list holds a case-only duplicate, an echo of the user's text, an overlong
            // sentence and a numbered item.
            val suggestions = listOf(
                "Tell me more about $topic", "tell me more about $topic", said,
                "Why is $topic good for me and everyone else I know here", "1. Compare $topic with others",
            )
            return ModelResponse(AssistantMessage(text = JSON.writeValueAsString(mapOf("suggestions" to suggestions))))
        }
    }

    @Test
    fun `after a turn the model's follow-ups are cleaned, capped and read back`() {
        val model = FollowUpModel()
        val agent = Agent.builder("helper").model(model)
            .install(Suggestions) {
                count = 2
                rules("Mention prices")
                language { "de" }
                localTime { "18:45" }
                skipWhen = { turn, _ -> Suggestions.TAPPED_METADATA in turn.metadata }
            }
            .build()
        val result = runBlocking { agent.run(TurnRequest("c1", "Show me pasta")) }
        val suggestions = Suggestions.of(result)
        // The result is capped at two. The duplicate, the echo and the long sentence are gone, and
        // "1. " is stripped from the numbered item.
        assertEquals(listOf("Tell me more about pasta", "Compare pasta with others"), suggestions.map { it.text })
        // Ids are the turn id and the suggestion's index, joined by a colon.
        assertEquals("${result.turnId}:0", suggestions[0].id)
        val system = model.systems.single()
        // One suggestion call in total. Its system prompt renders "de" as "German (de)", carries
        // the local time and lists each rule as a bullet.
        assertTrue("German (de)" in system && "18:45" in system && "- Mention prices" in system)

        // The tapped suggestion's metadata marks the next turn, which this config skips.
        val next = runBlocking {
            // The tapped metadata sets the `TAPPED_METADATA` key that `skipWhen` looks for, so
            // this turn gets no suggestions.
            agent.run(TurnRequest("c1", suggestions[0].text, metadata = Suggestions.tappedMetadata(suggestions[0])))
        }
        assertTrue(Suggestions.of(next).isEmpty())
    }

    @Test
    fun `a count or size out of range is refused at install`() {
        // `count` values 0 and 11 and `maxChars` value 9 each fail at install, before any build.
        for (configure in listOf<Suggestions.Config.() -> Unit>({ count = 0 }, { count = 11 }, { maxChars = 9 })) {
            assertFailsWith<IllegalArgumentException> {
                Agent.builder("helper").model(FollowUpModel()).install(Suggestions, configure)
            }
        }
    }

    private companion object {
        val JSON = ObjectMapper()
    }
}
