/*
 * Tests ConversationStarters, which drafts opening questions for a user through a model. The
 * inputs are signals, facts and stored memories. The set is cached per time bucket, and a starter
 * can be looked up by id. Drafts fall back when the model fails, and a chosen starter is fed into
 * the next agent turn's context. StarterModel turns each bulleted line of the prompt into one
 * question, so the expected questions show exactly which inputs were listed and in what order.
 */
package com.altatix.aiagent.suggestion

import com.altatix.aiagent.Agent
import com.altatix.aiagent.memory.MemorySource
import com.altatix.aiagent.memory.MemoryStore
import com.altatix.aiagent.memory.MemoryWrite
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ModelStreamListener
import com.altatix.aiagent.turn.AgentScope
import com.altatix.aiagent.turn.TurnRequest
import com.fasterxml.jackson.databind.ObjectMapper
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ConversationStartersTest {
    /** Drafts one starter per listed signal or fact of the prompt; fails when told to. */
    private class StarterModel(private val fail: Boolean = false) : ModelClient {
        /**
         * Counts every call, failing ones included. The caching test checks that a repeated `get`
         * adds none.
         */
        var calls = 0

        override suspend fun generate(request: ModelRequest, stream: ModelStreamListener?): ModelResponse {
            calls++
            if (fail) error("model down")
            // Bullets "- none" and "- nothing yet" are skipped, so an empty input list yields no
            // starter.
            val items = request.messages.last().text.lines()
                .filter { it.startsWith("- ") && it != "- none" && it != "- nothing yet" }
                .map { line -> mapOf("topic" to "general", "question" to "How about ${line.removePrefix("- ")}?", "replies" to listOf("Fine", "Not now")) }
            // The reply is a JSON object whose `starters` array holds `topic`, `question` and
            // `replies` for each item.
            return ModelResponse(AssistantMessage(text = JSON.writeValueAsString(mapOf("starters" to items))))
        }
    }

    /**
     * A fixed instant. The first test expects it to fall in its day's MORNING bucket.
     */
    private val request = StarterRequest("ada", now = Instant.parse("2026-03-02T09:00:00Z"))

    /**
     * Each test gets a fresh in-memory starter store, so nothing is cached between tests.
     */
    private fun starters(model: ModelClient, memory: MemoryStore = MemoryStore.inMemory()) = ConversationStarters.create {
        model(model)
        store(StarterStore.inMemory())
        memory(memory)
        signals { listOf(StarterSignal("SLEEP", "slept 5h")) }
        facts { listOf("Has a dog") }
        // The fallback ignores facts and drafts from signals only. Topic "SLEEP" becomes "How was
        // your sleep?".
        fallback { _, signals -> signals.map { StarterDraft(it.topic, "How was your ${it.topic.lowercase()}?") } }
    }

    @Test
    fun `starters are drafted from signals, facts and stated memories, cached per bucket and found by id`() {
        val memory = MemoryStore.inMemory()
        runBlocking {
            // One stated memory and one inferred one. Only the stated memory shows up among the
            // questions below.
            memory.save("ada", MemoryWrite("Runs on Sundays"))
            memory.save("ada", MemoryWrite("Might like jazz", source = MemorySource.INFERRED, confidence = 0.9))
        }
        val model = StarterModel()
        val starters = starters(model, memory)
        val set = runBlocking { starters.get(request) }
        val questions = set.starters.map { it.question }
        // The signal is listed as "[SLEEP] slept 5h", followed by the fact and then the stated
        // memory. "Might like jazz" is left out.
        assertEquals(listOf("[SLEEP] slept 5h", "Has a dog", "Runs on Sundays").map { "How about $it?" }, questions)
        assertEquals("2026-03-02.MORNING", set.bucket)
        assertEquals(false, set.fromFallback)

        assertEquals(set, runBlocking { starters.get(request) })
        // The second `get` came from the cache, since the model ran only once.
        assertEquals(1, model.calls)
        assertEquals(set.starters[1], runBlocking { starters.find("ada", set.starters[1].id) })
    }

    @Test
    fun `a failing model falls back to the configured drafts`() {
        // The model throws on every call, so the set comes from the fallback and is flagged.
        val set = runBlocking { starters(StarterModel(fail = true)).get(request) }
        assertTrue(set.fromFallback)
        assertEquals(listOf("SLEEP" to "How was your sleep?"), set.starters.map { it.topic to it.question })
    }

    @Test
    fun `a chosen starter reaches the next turn's context`() {
        val starters = starters(StarterModel())
        val starter = runBlocking { starters.get(request) }.starters.first()
        // Answers with the context lines about the opening question.
        val echo = object : ModelClient {
            override suspend fun generate(request: ModelRequest, stream: ModelStreamListener?): ModelResponse {
                // System prompt and messages are searched as one run of lines. The stretch from
                // the "suggested question" line through the first "Treat both" line is returned.
                val lines = (request.system.orEmpty() + "\n" + request.messages.joinToString("\n") { it.text }).lines()
                val from = lines.indexOfFirst { "suggested question" in it }
                val text = if (from < 0) "" else lines.subList(from, lines.indexOfFirst { "Treat both" in it } + 1).joinToString("\n")
                return ModelResponse(AssistantMessage(text = text))
            }
        }
        // The starters' context contributor is the only link between the two objects.
        val agent = Agent.builder("coach").model(echo).context(starters.contributor()).build()
        val text = runBlocking {
            // The metadata carries the starter's id. The scope's user id matches the owner "ada"
            // the starter was drafted for.
            agent.run(TurnRequest("c1", "Badly", scope = AgentScope(userId = "ada"), metadata = ConversationStarters.metadata(starter.id))).text
        }
        // The context names both the starter's question and the user's answer "Badly".
        assertTrue(starter.question in text && "Badly" in text)
    }

    private companion object {
        val JSON = ObjectMapper()
    }
}
