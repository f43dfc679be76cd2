/*
 * Tests of the Memory plugin drive a scripted model through agent turns against an in-memory
 * store. Each send runs one turn in conversation "c1" for user "ada" unless another scope is
 * given. The model turns the user's words into memory tool calls, with JSON arguments, and the
 * tests inspect the store, the reply text and the decoded memory outputs. They cover saving and
 * recalling per user, a forget that is proposed and then confirmed, prompt selection within
 * maxInPrompt, checks on quotes, notes, and an anonymous, disabled or failing store.
 */
package com.altatix.aiagent.memory

import com.altatix.aiagent.Agent
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.ToolCall
import com.altatix.aiagent.message.ToolMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ModelStreamListener
import com.altatix.aiagent.turn.AgentScope
import com.altatix.aiagent.turn.TurnRequest
import com.fasterxml.jackson.databind.ObjectMapper
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class MemoryTest {
    /**
     * Calls a memory tool from the user's words: "I ..." states the diet fact (quoting [quote] of
     * the text), "Remember"/"cat" saves a note, "What about X?" recalls X, "Forget" proposes
     * forgetting the memory listed in the prompt, "yes" confirms the change named in the history.
     * A tool result is answered as is; anything else is answered with the memories in the prompt.
     */
    private class MemoryModel(private val quote: (String) -> String = { it }) : ModelClient {
        override suspend fun generate(request: ModelRequest, stream: ModelStreamListener?): ModelResponse {
            val last = request.messages.last()
            // A tool result closes the turn: its text goes back as the reply, so the tests read
            // the tool's own messages.
            if (last is ToolMessage) return ModelResponse(AssistantMessage(text = last.text))
            val user = last.text
            // The system prompt and every message text together, so the regexes below can find
            // memory ids listed by the plugin and change ids from earlier proposals.
            val prompt = request.system.orEmpty() + "\n" + request.messages.joinToString("\n") { it.text }
            val call: Pair<String, Map<String, Any>>? = when {
                user.startsWith("I ") ->
                    "remember_fact" to mapOf("key" to "diet", "text" to user, "source" to "USER_STATED", "quote" to quote(user))
                "cat" in user -> "save_note" to mapOf("text" to user.substringAfter("that "))
                user.startsWith("What about") -> "recall_memory" to mapOf("query" to user.substringAfterLast(' ').trim('?'))
                // The first `id=...; revision=N` pair in the prompt becomes a FORGET proposal.
                // With no listed memory, there is no call and the model replies with plain text.
                user.startsWith("Forget") -> Regex("id=([^;]+); revision=(\\d+)").find(prompt)?.let {
                    "propose_memory_change" to mapOf("memory_id" to it.groupValues[1], "expected_revision" to it.groupValues[2].toInt(), "operation" to "FORGET")
                }
                // The last "Proposed change" in the prompt is confirmed, so the newest proposal
                // wins.
                user == "yes" -> Regex("Proposed change (\\S+)").findAll(prompt).lastOrNull()?.let {
                    "confirm_memory_change" to mapOf("change_id" to it.groupValues[1])
                }
                else -> null
            }
            val message = if (call != null) {
                // The call id comes from the message count, so it differs between steps of one
                // turn.
                AssistantMessage(toolCalls = listOf(ToolCall("call-${request.messages.size}", call.first, JSON.writeValueAsString(call.second))))
            } else {
                // Only the prompt lines that list memories, in prompt order, so the reply shows
                // exactly what the plugin put in context.
                AssistantMessage(text = prompt.lines().filter { it.startsWith("- [id=") }.joinToString("\n"))
            }
            return ModelResponse(message)
        }
    }

    /** Each reading is one second after the last, so saves are ordered. */
    private class TickingClock : Clock() {
        private var now = Instant.parse("2026-01-01T00:00:00Z")
        /**
         * Returns the current instant and then advances it, so the first reading is the start
         * instant itself.
         */
        override fun instant(): Instant = now.also { now = now.plusSeconds(1) }
        override fun getZone() = ZoneOffset.UTC
        override fun withZone(zone: java.time.ZoneId) = this
    }

    /** A store whose saves fail with [error]. */
    private class FailingStore(private val error: Exception) : MemoryStore by MemoryStore.inMemory() {
        /**
         * Only `save` throws. Every other store call goes to a fresh in-memory store.
         */
        override suspend fun save(scope: String, write: MemoryWrite, expectedGeneration: Long?): MemoryRecord = throw error
    }

    private val ada = AgentScope(userId = "ada")

    /**
     * Each call builds a new agent, but the store passed in is shared. "diet" is the only fact key
     * registered.
     */
    private fun agent(store: MemoryStore, model: ModelClient = MemoryModel(), configure: Memory.Config.() -> Unit = {}) =
        Agent.builder("memo")
            .model(model)
            .install(Memory) {
                store(store)
                keys(MemoryKey("diet", "What the user eats"))
                configure()
            }
            .build()

    /**
     * Every send reuses conversation id "c1", with the turn's scope defaulting to "ada".
     */
    private fun Agent.send(text: String, scope: AgentScope = ada) = runBlocking { run(TurnRequest("c1", text, scope = scope)) }

    @Test
    fun `the tools save and recall memories of the turn's own user`() {
        val store = MemoryStore.inMemory()
        val agent = agent(store)
        val saved = agent.send("I am vegetarian")
        assertEquals(MemoryOutput.Action.SAVED, Memory.writes(saved).single().action)
        val record = runBlocking { store.list("ada") }.single()
        assertEquals("diet" to MemorySource.USER_STATED, record.key to record.source)
        // A USER_STATED fact whose quote matches is stored with full confidence.
        assertEquals(1.0, record.confidence)

        assertTrue("fact=diet" in agent.send("What about vegetarian?").text)
        // The same query under another user finds nothing, so recall is scoped to the turn's user.
        assertTrue("No saved memories match" in agent.send("What about vegetarian?", AgentScope(userId = "bob")).text)
    }

    @Test
    fun `a forget is proposed in one turn and applied when the user confirms in the next`() {
        val store = MemoryStore.inMemory()
        val agent = agent(store)
        agent.send("I am vegetarian")
        val proposed = agent.send("Forget my diet")
        assertEquals(MemoryOutput.Action.PROPOSED, Memory.writes(proposed).single().action)
        // After the proposal the record is still stored: nothing is removed until the user
        // confirms.
        assertEquals(1, runBlocking { store.list("ada") }.size)

        val confirmed = agent.send("yes")
        assertEquals(MemoryOutput.Action.CONFIRMED, Memory.writes(confirmed).single().action)
        assertTrue(runBlocking { store.list("ada") }.isEmpty())
    }

    @Test
    fun `the next turn's context carries the newest memories within maxInPrompt`() {
        val store = MemoryStore.inMemory(TickingClock())
        runBlocking {
            store.save("ada", MemoryWrite("Likes tea"))
            store.save("ada", MemoryWrite("Lives in Lisbon"))
            store.save("ada", MemoryWrite("Probably vegan", source = MemorySource.INFERRED, confidence = 0.9))
            store.save("ada", MemoryWrite("Maybe a cat person", source = MemorySource.INFERRED, confidence = 0.3))
        }
        // Four saves, one second apart. "Hello" triggers no tool, so the reply lists the memory
        // lines placed in the prompt.
        val lines = agent(store) { maxInPrompt = 2 }.send("Hello").text.lines()
        assertEquals(2, lines.size)
        // The 0.3-confidence line was saved last, yet the asserted lines are the 0.9 inferred one,
        // marked as unconfirmed, and then "Lives in Lisbon". The oldest line, "Likes tea", is left
        // out.
        assertTrue(lines[0].endsWith("inferred, not confirmed by the user] Probably vegan"))
        assertTrue(lines[1].endsWith("] Lives in Lisbon"))
    }

    @Test
    fun `writes, decode and chip read a turn's memory outputs back`() {
        val result = agent(MemoryStore.inMemory()).send("I am vegetarian")
        val output = result.outputs.single()
        val write = Memory.decode(output)!!
        val chip = Memory.chip(output, "memory_chip")!!
        assertEquals("Remembered: I am vegetarian", chip.title)
        // The chip's undo field offers a single option whose value is the saved memory's id.
        assertEquals(write.memoryId, chip.fields.single { it.id == Memory.UNDO_FIELD }.options.single().value)
        // An output of another kind doesn't decode.
        assertNull(Memory.decode(output.copy(kind = "other")))
    }

    @Test
    fun `a USER_STATED claim whose quote is not in the user's text is saved as inferred`() {
        val store = MemoryStore.inMemory()
        val result = agent(store, MemoryModel(quote = { it.replace("am", "was never") })).send("I am vegetarian")
        assertTrue("Saved as INFERRED" in result.text)
        val record = runBlocking { store.list("ada") }.single()
        // The claim is downgraded to INFERRED with confidence 0.5 instead of being refused.
        assertEquals(MemorySource.INFERRED to 0.5, record.source to record.confidence)
    }

    @Test
    fun `a note is saved only when the user asks to remember it`() {
        val store = MemoryStore.inMemory()
        val agent = agent(store)
        // "My cat is Tom" contains "cat", so the model calls save_note. With no "that ", the whole
        // text becomes the note, and the tool refuses it because the user didn't ask.
        assertTrue("did not ask to remember" in agent.send("My cat is Tom").text)
        agent.send("Please remember that my cat is Tom")
        // The saved text is what follows "that ", with the request words stripped.
        assertEquals(MemoryKind.NOTE to "my cat is Tom", runBlocking { store.list("ada") }.single().let { it.kind to it.text })
    }

    @Test
    fun `an anonymous, disabled or full memory saves nothing and the tool says why`() {
        val store = MemoryStore.inMemory()
        // An anonymous scope has no user to store for, so the tool explains that instead of
        // saving.
        assertTrue("not available for this user" in agent(store).send("I am vegetarian", AgentScope.ANONYMOUS).text)
        runBlocking { store.setEnabled("ada", false) }
        assertTrue("Saving memories is off" in agent(store).send("I am vegetarian").text)
        assertTrue(runBlocking { store.list("ada") }.isEmpty())

        // A MemoryFullException or MemoryDisabledException from `save` is turned into a tool
        // message the model relays.
        assertTrue("memory is full" in agent(FailingStore(MemoryFullException())).send("I am vegetarian").text)
        assertTrue("turned saving memories off" in agent(FailingStore(MemoryDisabledException())).send("I am vegetarian").text)
    }

    private companion object {
        /**
         * A single mapper encodes the tool-call arguments for all calls.
         */
        val JSON = ObjectMapper()
    }
}
