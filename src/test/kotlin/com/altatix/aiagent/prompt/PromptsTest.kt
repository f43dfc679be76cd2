/*
 * Checks how prompt sources reach an agent's system prompt. EchoSystem sends that prompt back as
 * the reply, so each test reads the assembled prompt from the turn's text. The sources tested are
 * annotated classes, contributors and typed `@Prompt` interfaces. `systemLines` hands them to the
 * builder and runs one turn. The file also checks that an empty source and a template variable
 * with no bound parameter are refused with exact messages.
 */
package com.altatix.aiagent.prompt

import com.altatix.aiagent.Agent
import com.altatix.aiagent.agentSdk
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ModelStreamListener
import com.altatix.aiagent.prompts
import com.altatix.aiagent.turn.AgentScope
import com.altatix.aiagent.turn.TurnContext
import com.altatix.aiagent.turn.TurnRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class PromptsTest {
    /** Answers with the system prompt it received, one line per heading or plain line, blank lines dropped. */
    private object EchoSystem : ModelClient {
        /**
         * Blank lines are removed, so the tests can index prompt lines without counting any blank
         * separators the assembly puts between sections.
         */
        override suspend fun generate(request: ModelRequest, stream: ModelStreamListener?): ModelResponse =
            ModelResponse(AssistantMessage(request.system.orEmpty().lines().filter { it.isNotBlank() }.joinToString("\n")))
    }

    /**
     * The first test expects a fixed order: `rules` (order 10), then the tone contributor (order
     * 50), then the unstable `turn` section. The unstable section comes last even though it
     * carries no explicit order.
     */
    class Shop {
        @Section(order = 10)
        fun rules() = "Never promise delivery dates."

        @Section(stable = false)
        fun turn(turn: TurnContext) = "Customer says: ${turn.userText}"

        /**
         * `trusted = true` here still renders under the heading "(source: application; authority:
         * reference)", as the first test asserts.
         */
        @Context(label = "Account", trusted = true)
        fun account(scope: AgentScope) = "plan gold"
    }

    interface ShopPrompts {
        @Prompt("You sell {{ item }} to {{who}}.")
        fun persona(@Var("item") product: String, who: String): String

        /**
         * The template comes from a classpath resource and is returned as a `PromptSection`, so a
         * contributor can list it. The third test expects `rules("tea")` to render as "Only
         * discuss tea.".
         */
        @Prompt(resource = "prompts/rules.txt")
        fun rules(product: String): PromptSection
    }

    /**
     * Instructions are set before the sources and end up as the first line. The turn always sends
     * "hi" on conversation "c1", which is why the turn section shows "Customer says: hi".
     */
    private fun systemLines(vararg sources: Any, instructions: String = "Be brief.") = runBlocking {
        val builder = Agent.builder("shop").model(EchoSystem).noInjectionGuard().instructions(instructions)
        sources.forEach { builder.prompt(it) }
        builder.build().run(TurnRequest("c1", "hi")).text.lines()
    }

    @Test
    fun `sections and context from annotations and contributors reach the system prompt in order`() {
        val lines = systemLines(
            Shop(),
            PromptContributor.of("tone", "Use a friendly tone.", order = 50),
            ContextContributor.of("stock") { listOf(ContextBlock("Stock", "3 left", trusted = true)) },
        )
        assertEquals("Be brief.", lines[0])
        // The three sections sit between the instructions and the context heading, in the order
        // explained on `Shop`.
        assertEquals(listOf("Never promise delivery dates.", "Use a friendly tone.", "Customer says: hi"), lines.subList(1, 4))
        assertEquals("## Context for this turn", lines[4])
        // `drop(6)` skips the context heading and the unchecked line after it. Both blocks follow
        // in registration order: the annotated context first, then the contributor's block.
        assertEquals(
            listOf("### Account (source: application; authority: reference)", "plan gold", "### Stock (source: application; authority: reference)", "3 left"),
            lines.drop(6),
        )
    }

    @Test
    fun `a prompt source with neither contributors nor annotations is refused`() {
        // `Any()` has neither contributor interfaces nor annotated methods. The message names its
        // simple class name.
        val error = assertFailsWith<IllegalArgumentException> { Agent.builder("a").prompt(Any()) }
        assertEquals("Any has no @Section or @Context methods", error.message)
    }

    @Test
    fun `typed prompts render inline and resource templates into the agent's prompt`() {
        // Typed prompts come from an SDK with the echo model. The persona text becomes the
        // instructions, so it is the prompt's first line.
        val prompts = agentSdk { model(EchoSystem) }.prompts<ShopPrompts>()
        val lines = systemLines(
            PromptContributor.of("rules") { listOf(prompts.rules("tea")) },
            instructions = prompts.persona("tea", who = "Ada"),
        )
        // Only these two lines come back, so no other section or context block is added.
        assertEquals(listOf("You sell tea to Ada.", "Only discuss tea."), lines)
    }

    interface Broken {
        @Prompt("Hello {{name}} from {{city}}")
        fun hello(name: String): String
    }

    @Test
    fun `a template variable without a parameter is refused at create`() {
        // The check runs when the proxy is created, before any method is called. The message lists
        // every variable that has no parameter.
        val error = assertFailsWith<IllegalArgumentException> { Prompts.create<Broken>() }
        assertEquals("@Prompt hello: no parameter for variable(s) city", error.message)
    }
}
