/*
 * Runs an agent named loop, built without an injection guard, against Scripted, a model client
 * that picks each reply from the latest user text and any tool results after it, and records every
 * request. Tests read Scripted.requests to see the history, tools and tool choice the turn loop
 * sent, and read the TurnResult or event stream for verdicts, counts, texts and outputs.
 * Calculator supplies an annotated tool and shout a builder-made one with an output. Each test
 * installs the remaining builder options it needs.
 */
package com.altatix.aiagent.turn

import com.altatix.aiagent.Agent
import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.event.AgentEventCodec
import com.altatix.aiagent.event.toSseEvent
import com.altatix.aiagent.event.toSseText
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.ToolCall
import com.altatix.aiagent.message.ToolMessage
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ModelStreamListener
import com.altatix.aiagent.model.QuotaExceededException
import com.altatix.aiagent.model.ToolChoice
import com.altatix.aiagent.output.FinishContext
import com.altatix.aiagent.output.OutputPolicy
import com.altatix.aiagent.output.TurnFinisher
import com.altatix.aiagent.output.TurnOutput
import com.altatix.aiagent.tool.AdmissionDecision
import com.altatix.aiagent.tool.AgentTool
import com.altatix.aiagent.tool.Param
import com.altatix.aiagent.tool.Tool
import com.altatix.aiagent.tool.ToolAdmission
import com.altatix.aiagent.tool.ToolContext
import com.altatix.aiagent.tool.ToolEffect
import com.altatix.aiagent.tool.ToolResult
import com.altatix.aiagent.tool.ToolResultHistoryPolicy
import com.altatix.aiagent.tool.ToolSpec
import com.altatix.aiagent.tool.ToolStatus
import com.altatix.aiagent.tool.ToolVisibility
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import java.util.Collections
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/**
 * Stands for the model, answering from the request: a user text `use NAME {json}` calls tool NAME
 * once with that JSON; after a tool result it replies with the results; otherwise it echoes.
 */
class Scripted : ModelClient {
    /**
     * Synchronized so that appends from calls on different threads do not race. Tests read it only
     * after a turn returns.
     */
    val requests: MutableList<ModelRequest> = Collections.synchronizedList(mutableListOf())

    override suspend fun generate(request: ModelRequest, stream: ModelStreamListener?): ModelResponse {
        requests += request
        // Only tool results after the latest user message count, so an earlier turn's results in
        // the history never trigger the results reply.
        val last = request.messages.indexOfLast { it is UserMessage }
        val user = request.messages[last].text
        val results = request.messages.drop(last).filterIsInstance<ToolMessage>()
        // The greedy braces take everything from the first { to the last }: "use add
        // {"a":2,"b":3}" yields tool add and {"a":2,"b":3}.
        val use = Regex("use (\\w+) (\\{.*\\})").find(user)
        // The call is made only when the named tool is offered and no result has come back yet. A
        // hidden tool falls through to the echo.
        if (use != null && results.isEmpty() && request.tools.any { it.name == use.groupValues[1] }) {
            return ModelResponse(AssistantMessage(toolCalls = listOf(ToolCall("c1", use.groupValues[1], use.groupValues[2]))))
        }
        if (results.isNotEmpty()) return ModelResponse(AssistantMessage("results: " + results.joinToString { it.text }))
        // Streams the echo in two deltas that join to the same text as the final message.
        stream?.onTextDelta("echo: ")
        stream?.onTextDelta(user)
        return ModelResponse(AssistantMessage("echo: $user"))
    }
}

class Calculator {
    @Tool(description = "Adds two numbers", effect = ToolEffect.READ)
    fun add(@Param("first") a: Int, @Param("second") b: Int): String = (a + b).toString()
}

class TurnLoopTest {
    private val model = Scripted()

    /**
     * All agents in a test share one Scripted, so requests.last() is the latest call made by any
     * of them.
     */
    private fun agent(configure: com.altatix.aiagent.AgentBuilder.() -> Unit = {}): Agent =
        Agent.builder("loop").model(model).noInjectionGuard().apply(configure).build()

    /**
     * Uppercases the text argument and returns it both as the result text and as a shout output
     * whose id is that same uppercased text.
     */
    private val shout: AgentTool = AgentTool.builder("shout")
        .description("Upper-cases text")
        .effect(ToolEffect.READ)
        .execute { context ->
            val text = context.arguments.path("text").asText().uppercase()
            ToolResult(ToolStatus.SUCCESS, text, outputs = listOf(TurnOutput("shout", text, JsonNodeFactory.instance.textNode(text))))
        }
        .build()

    @Test
    fun `a second turn on the same conversation sends the first exchange`() = runBlocking {
        val agent = agent()
        assertEquals("echo: one", agent.run(TurnRequest("c", "one")).text)
        agent.run(TurnRequest("c", "two"))

        // The second turn's request carries the first user text and its reply ahead of the new
        // text.
        val sent = model.requests.last().messages.map { it.text }
        assertEquals(listOf("one", "echo: one", "two"), sent)
    }

    @Test
    fun `stream emits the turn's events in order and they encode as SSE`() = runBlocking {
        val events = agent().stream(TurnRequest("c", "hi")).toList()

        assertIs<AgentEvent.TurnStarted>(events.first())
        val completed = assertIs<AgentEvent.TurnCompleted>(events.last())
        val kinds = events.map { it::class.simpleName }
        // Text deltas must arrive between the model call's start and completion events.
        assertTrue(kinds.indexOf("ModelCallStarted") < kinds.indexOf("TextDelta"))
        assertTrue(kinds.indexOf("TextDelta") < kinds.indexOf("ModelCallCompleted"))
        assertEquals("echo: hi", events.filterIsInstance<AgentEvent.TextDelta>().joinToString("") { it.delta })

        // The completed event survives an encode/decode round trip, and with id 7 its SSE event
        // name is turn_completed.
        assertEquals(completed, AgentEventCodec.decode(AgentEventCodec.encode(completed)))
        assertEquals("turn_completed", completed.toSseEvent("7").event)
        // A fresh stream's SSE text numbers events from 1 and opens with turn_started and a JSON
        // body.
        val text = agent().stream(TurnRequest("d", "hi")).toSseText().toList()
        assertTrue(text.first().startsWith("id: 1\nevent: turn_started\ndata: {"), text.first())
    }

    @Test
    fun `annotated and prebuilt tools run and their results reach the model`() = runBlocking {
        val agent = agent { tools(Calculator(), shout) }

        // add computes 2 + 3, and Scripted wraps the tool's "5" as "results: 5".
        assertEquals("results: 5", agent.run(TurnRequest("a", "use add {\"a\":2,\"b\":3}")).text)
        val result = agent.run(TurnRequest("b", "use shout {\"text\":\"hey\"}"))
        assertEquals("results: HEY", result.text)
        assertEquals(1, result.toolCalls)
    }

    @Test
    fun `arguments of the wrong type come back to the model as a tool error`() = runBlocking {
        // "x" for the Int a fails conversion. The error reaches the model as a FAILED tool result,
        // the turn still finishes normally, and the failure is counted.
        val result = agent { tools(Calculator()) }.run(TurnRequest("c", "use add {\"a\":\"x\",\"b\":3}"))

        assertEquals(CompletionVerdict.FINISHED, result.verdict)
        assertTrue(result.text.startsWith("results: FAILED: Invalid value for 'a'"), result.text)
        assertEquals(1, result.failedToolCalls)
    }

    @Test
    fun `tool admission refuses a call and visibility hides a tool`() = runBlocking {
        // Admission decides per call from the turn scope, so the same agent refuses guest and
        // admits owner. The refusal reaches the model as a REFUSED result.
        val deny = object : ToolAdmission {
            override suspend fun admit(context: ToolContext, spec: ToolSpec) =
                if (context.scope.userId == "guest") AdmissionDecision.Refuse("guests may not shout") else AdmissionDecision.Admit
        }
        val agent = agent { tools(shout); toolAdmission(deny) }
        val guest = agent.run(TurnRequest("c", "use shout {\"text\":\"a\"}", scope = AgentScope(userId = "guest")))
        assertEquals("results: REFUSED: guests may not shout", guest.text)
        val owner = agent.run(TurnRequest("d", "use shout {\"text\":\"a\"}", scope = AgentScope(userId = "owner")))
        assertEquals("results: A", owner.text)

        val hidden = agent {
            tools(shout)
            // Hiding shout removes it from the request's tools, so Scripted cannot call it and
            // echoes the text instead.
            toolVisibility(object : ToolVisibility {
                override suspend fun visible(spec: ToolSpec, turn: TurnContext) = spec.name != "shout"
            })
        }
        assertEquals("echo: use shout {\"text\":\"a\"}", hidden.run(TurnRequest("e", "use shout {\"text\":\"a\"}")).text)
        assertTrue(model.requests.last().tools.none { it.name == "shout" })
    }

    @Test
    fun `the history policy clips tool results of earlier turns`() = runBlocking {
        // clipOld(3): the turn that produced ABCDEF still sends it whole, but the next turn's
        // history keeps only ABC and notes 6 − 3 = 3 characters omitted.
        val agent = agent { tools(shout); historyPolicy(ToolResultHistoryPolicy.clipOld(3)) }
        agent.run(TurnRequest("c", "use shout {\"text\":\"abcdef\"}"))
        assertEquals("ABCDEF", model.requests.last().messages.filterIsInstance<ToolMessage>().single().text)

        agent.run(TurnRequest("c", "next"))
        val old = model.requests.last().messages.filterIsInstance<ToolMessage>().single().text
        assertTrue(old.startsWith("ABC\n[older result truncated: 3 characters omitted"), old)
    }

    @Test
    fun `turn admission rejects a turn before any model call`() = runBlocking {
        val closed = object : TurnAdmission {
            override suspend fun admit(turn: TurnContext) = TurnAdmissionDecision.Reject("over budget")
        }
        val result = agent { turnAdmission(closed) }.run(TurnRequest("c", "hi"))

        assertEquals(CompletionVerdict.REJECTED, result.verdict)
        assertEquals(RejectionReason.NOT_ADMITTED, result.rejection)
        assertTrue(model.requests.isEmpty())
    }

    @Test
    fun `limits cap the tool calls and iterations of a turn`() = runBlocking {
        // maxToolCalls = 0 leaves no budget for the requested shout, so the turn's text carries a
        // budget message instead of HEY.
        val noTools = agent { tools(shout); limits(AgentLimits(maxToolCalls = 0)) }
        val skipped = noTools.run(TurnRequest("c", "use shout {\"text\":\"a\"}"))
        assertTrue(skipped.text.contains("budget"), skipped.text)

        // With maxIterations = 1 the turn ends on the cap, and the last request it sent forbids
        // tool calls through ToolChoice.NONE.
        val oneStep = agent { tools(shout); limits(AgentLimits(maxIterations = 1)) }
        val capped = oneStep.run(TurnRequest("d", "use shout {\"text\":\"a\"}"))
        assertEquals(CompletionVerdict.HIT_ITERATION_CAP, capped.verdict)
        assertEquals(ToolChoice.NONE, model.requests.last().toolChoice)
    }

    @Test
    fun `enrichers, interceptors, finishers and output policies shape the turn`() = runBlocking {
        val agent = agent {
            tools(shout)
            // tz enters the turn metadata, and the interceptor appends it to every response text,
            // so "hi" becomes "echo: hi [UTC]".
            enrich(TurnEnricher.of("tz") { mapOf("tz" to "UTC") })
            interceptor(object : ResponseInterceptor {
                override suspend fun intercept(response: ModelResponse, turn: TurnContext) =
                    response.copy(message = response.message.copy(text = response.message.text + " [" + turn.metadata["tz"] + "]"))
            })
            // Adds one reply output with id 1 holding the final text; it follows the tool outputs.
            finisher(object : TurnFinisher {
                override val id = "words"
                override suspend fun finish(context: FinishContext) =
                    listOf(TurnOutput("reply", "1", JsonNodeFactory.instance.textNode(context.result.text)))
            })
            // Drops outputs with id SECRET. shout's output for "secret" carries that id, so only
            // the reply survives the third turn.
            outputPolicy(object : OutputPolicy {
                override suspend fun apply(outputs: List<TurnOutput>, turn: TurnContext, result: TurnResult) =
                    outputs.filter { it.id != "SECRET" }
            })
        }
        assertEquals("echo: hi [UTC]", agent.run(TurnRequest("c", "hi")).text)

        val shouted = agent.run(TurnRequest("d", "use shout {\"text\":\"loud\"}"))
        assertEquals(listOf("shout", "reply"), shouted.outputs.map { it.kind })
        val hushed = agent.run(TurnRequest("e", "use shout {\"text\":\"secret\"}"))
        assertEquals(listOf("reply"), hushed.outputs.map { it.kind })
    }

    @Test
    fun `empty and quota-exhausted replies get the configured texts`() = runBlocking {
        // Replies with a lone space, which the agent treats as empty, unless the last message is
        // "quota", which throws QuotaExceededException.
        val silent = object : ModelClient {
            override suspend fun generate(request: ModelRequest, stream: ModelStreamListener?) =
                if (request.messages.last().text == "quota") throw QuotaExceededException() else ModelResponse(AssistantMessage(" "))
        }
        val agent = Agent.builder("quiet").model(silent).emptyResponseText("(nothing)").quotaExhaustedText("(no quota)").build()

        assertEquals("(nothing)", agent.run(TurnRequest("c", "hi")).text)
        val quota = agent.run(TurnRequest("d", "quota"))
        assertEquals("(no quota)", quota.text)
        assertEquals(CompletionVerdict.QUOTA_EXHAUSTED, quota.verdict)
    }
}
