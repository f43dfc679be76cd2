/*
 * Tests skills: classes, definitions and markdown files whose instructions and tools stay hidden
 * until the model calls `request_skills`. It also covers the `KEEP_PREVIOUS` selector and
 * build-time checks on tool names. SkillModel drives loading from the user's text and reports back
 * which skill headings and tools it saw. Every request is recorded, so tests compare the first
 * call (before loading) with the last (after loading).
 */
package com.altatix.aiagent.skill

import com.altatix.aiagent.Agent
import com.altatix.aiagent.AgentBuilder
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.ToolCall
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ModelStreamListener
import com.altatix.aiagent.tool.AgentTool
import com.altatix.aiagent.tool.Tool
import com.altatix.aiagent.tool.ToolEffect
import com.altatix.aiagent.tool.ToolResult
import com.altatix.aiagent.turn.TurnRequest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class SkillsTest {
    /**
     * Calls `request_skills` for the skill named after "load" in the user's text while it is not yet
     * loaded; otherwise answers with the skills loaded in its system prompt and the tools it was offered.
     */
    private class SkillModel : ModelClient {
        /**
         * Requests are kept in call order. The tests rely on `first()` and `last()` and on the
         * total count.
         */
        val requests = CopyOnWriteArrayList<ModelRequest>()

        override suspend fun generate(request: ModelRequest, stream: ModelStreamListener?): ModelResponse {
            requests += request
            val user = request.messages.filterIsInstance<UserMessage>().last().text
            // Takes the first non-space word after "load ", so "please load greet" gives "greet".
            val wanted = Regex("load (\\S+)").find(user)?.groupValues?.get(1)
            // Skills count as loaded only when the system prompt carries a "## Skill: <id>"
            // heading for them.
            val loaded = Regex("## Skill: (\\S+)").findAll(request.system.orEmpty()).map { it.groupValues[1] }.toList()
            // A skill is requested only while the last message is the user's. After the tool
            // result comes back, the model answers instead, even if the skill still did not
            // appear.
            val message = if (wanted != null && wanted !in loaded && request.messages.last() is UserMessage) {
                AssistantMessage(toolCalls = listOf(ToolCall("c1", "request_skills", """{"skills":["$wanted"]}""")))
            } else {
                AssistantMessage("loaded=$loaded tools=${request.tools.map { it.name }.sorted()}")
            }
            return ModelResponse(message)
        }
    }

    /**
     * The class yields skill "greet" with these instructions and a `say_hello` tool named from
     * `sayHello`.
     */
    @Skill(id = "greet", description = "Greets people")
    @Instructions("Greet warmly, then say goodbye.")
    class GreetSkill {
        @Tool("Say hello to someone", effect = ToolEffect.READ)
        fun sayHello(name: String) = "Hello $name"
    }

    /**
     * Always succeeds with "Ada". Skills that name `get_customer` need it registered through
     * `tools()` first.
     */
    private val getCustomer = AgentTool.builder("get_customer").description("Customer record")
        .execute { ToolResult.success("Ada") }.build()

    /**
     * One agent answers each text in turn on the same conversation "c1", so later texts see what
     * earlier turns loaded.
     */
    private fun run(model: SkillModel, vararg texts: String, configure: AgentBuilder.() -> Unit) = runBlocking {
        val agent = Agent.builder("skilled").model(model).noInjectionGuard().apply(configure).build()
        texts.map { agent.run(TurnRequest("c1", it)).text }
    }

    @Test
    fun `a Skill class is loaded through request_skills and brings its instructions and tools`() {
        val model = SkillModel()
        val (reply) = run(model, "please load greet") { skill(GreetSkill()) }
        assertEquals("loaded=[greet] tools=[say_hello]", reply)
        // The first request, made before loading, must not offer the skill's tool.
        assertFalse(model.requests.first().tools.any { it.name == "say_hello" })
        assertTrue("Greet warmly, then say goodbye." in model.requests.last().system.orEmpty())
    }

    @Test
    fun `a SkillDefinition gates its tools until it is requested`() {
        val model = SkillModel()
        // The arguments are id, description, instructions and the names of registered tools the
        // skill unlocks.
        val billing = SkillDefinition("billing", "Billing questions", "Quote prices in EUR.", setOf("get_customer"))
        val (reply) = run(model, "load billing") { tools(getCustomer).skill(billing) }
        // `get_customer` is registered, yet the first request offers only `request_skills` because
        // the skill hides it.
        assertEquals(listOf("request_skills"), model.requests.first().tools.map { it.name })
        assertEquals("loaded=[billing] tools=[get_customer]", reply)
    }

    @Test
    fun `a skill file read from a resource keeps the id and allowed tools of its front matter`() {
        // The file's front matter gives the skill id "greeter" and one allowed tool.
        val skill = SkillMarkdown.fromResource("skills/greeting/SKILL.md")
        assertEquals(setOf("get_customer"), skill.tools)
        val (reply) = run(SkillModel(), "load greeter") { tools(getCustomer).skill(skill) }
        assertEquals("loaded=[greeter] tools=[get_customer]", reply)
    }

    @Test
    fun `KEEP_PREVIOUS keeps the skills loaded on an earlier turn`() {
        val model = SkillModel()
        // "hello again" names no skill, so the model simply answers. It still sees greet loaded on
        // the second turn.
        val replies = run(model, "load greet", "hello again") { skill(GreetSkill()).skillSelector(SkillSelector.KEEP_PREVIOUS) }
        assertEquals("loaded=[greet] tools=[say_hello]", replies[1])
        // Two requests come from the first turn (the tool call, then the answer) and one from the
        // second, so `request_skills` is not called again.
        assertEquals(3, model.requests.size)
    }

    @Test
    fun `parse reads block lists and always-on, and refuses an unterminated header`() {
        // `name` gives the id and a missing description becomes "". The block list's quoted item
        // 'b' is unquoted, and the text after the closing "---" becomes the instructions.
        val skill = SkillMarkdown.parse("---\nname: ops\nalways-on: true\nallowed-tools:\n  - a\n  - 'b'\n---\nBody", "dir")
        assertEquals(SkillDefinition("ops", "", "Body", setOf("a", "b"), alwaysOn = true), skill)
        // The header is never closed by a second "---" line, so parsing fails.
        assertFailsWith<IllegalArgumentException> { SkillMarkdown.parse("---\nid: x\nBody") }
    }

    @Test
    fun `a skill naming an unregistered tool is refused at build`() {
        val error = assertFailsWith<IllegalArgumentException> {
            // `build()` throws because "nope" was never registered with `tools()`. `.name` is
            // never reached.
            Agent.builder("a").model(SkillModel()).skill(SkillDefinition("s", "d", tools = setOf("nope"))).build().name
        }
        assertEquals("Skill 's' references unregistered tool(s): nope", error.message)
    }
}
