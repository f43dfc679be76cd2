package com.altatix.aiagent.model

import com.altatix.aiagent.Agent
import com.altatix.aiagent.compaction.TokenEstimator
import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.message.Attachment
import com.altatix.aiagent.message.FinishReason
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.testing.ModelStub
import com.altatix.aiagent.tool.Tool
import com.altatix.aiagent.tool.ToolEffect
import com.altatix.aiagent.tool.ToolSpec
import com.altatix.aiagent.turn.TurnRequest
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ImageContent
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.openai.OpenAiChatModel
import dev.langchain4j.model.openai.OpenAiStreamingChatModel
import java.net.URI
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ModelProvidersTest {
    /**
     * One annotated READ tool, `get_weather`, whose result is the text the tests look for.
     */
    class Weather {
        @Tool("Weather for a city", name = "get_weather", effect = ToolEffect.READ)
        fun weather(city: String) = "sunny in $city"
    }

    /** Points a provider at the stand-in: the HTTP stub, or the CLI stand-in's path. */
    private fun ModelOptions.stub(id: String) {
        // The provider prefix picks the target. For example, "claude-cli:sonnet" gets
        // ModelStub.claude, and every HTTP provider shares the stub's baseUrl.
        baseUrl = when (id.substringBefore(':')) {
            "claude-cli" -> ModelStub.claude
            "codex-cli" -> ModelStub.codex
            else -> ModelStub.baseUrl
        }
        // A non-blank key, so building the client doesn't fail the missing-key check exercised at
        // the end of this class.
        apiKey = "test-key"
    }

    /**
     * No system prompt and a single user message.
     */
    private fun ask(text: String) = ModelRequest(null, listOf(UserMessage(text)))

    /** The body of the newest request the HTTP stand-in received for [model]. */
    private fun lastRequest(model: String): JsonNode =
        ObjectMapper().readTree(URI("${ModelStub.baseUrl}/_requests").toURL())
            .last { model in it["path"].asText() || it["body"]["model"]?.asText() == model }["body"]

    /**
     * An empty second column yields a null api. openAiApi is then left unset, so only the openai
     * rows choose between CHAT_COMPLETIONS and RESPONSES.
     */
    @ParameterizedTest
    @CsvSource(
        "openai:gpt-4o,CHAT_COMPLETIONS", "openai:gpt-5,RESPONSES", "anthropic:claude-sonnet-4-5,",
        "gemini:gemini-2.5-flash,", "perplexity:sonar,", "claude-cli:sonnet,", "codex-cli:gpt-5-codex,",
    )
    fun `each provider id runs a turn with a tool call, streaming and not`(id: String, api: OpenAiApi?) = runBlocking<Unit> {
        // Every id runs once without streaming and once with it.
        for (streaming in listOf(false, true)) {
            val agent = Agent.builder("weather")
                .model(id) { stub(id); this.streaming = streaming; api?.let { openAiApi = it } }
                .tools(Weather())
                .build()
            // A distinct conversation id for each provider and mode.
            val request = TurnRequest("$id-$streaming", "use get_weather for Paris")
            val result = if (streaming) {
                val events = agent.stream(request).toList()
                // Joined in order, the text deltas must equal the completed turn's final text.
                val deltas = events.filterIsInstance<AgentEvent.TextDelta>().joinToString("") { it.delta }
                events.filterIsInstance<AgentEvent.TurnCompleted>().single().result
                    .also { assertEquals(it.text, deltas, id) }
            } else {
                agent.run(request)
            }
            assertTrue(result.text.startsWith("Tool result: ") && "sunny in Paris" in result.text, "$id streaming=$streaming: ${result.text}")
            // The turn made exactly one tool call.
            assertEquals(1, result.toolCalls, id)
        }
    }

    @Test
    fun `a LangChain4j ChatModel or StreamingChatModel serves as the model`() = runBlocking<Unit> {
        // The HTTP stub speaks the OpenAI protocol, so a stock LangChain4j OpenAI model can use
        // it.
        val chat = OpenAiChatModel.builder().baseUrl(ModelStub.baseUrl).apiKey("k").modelName("gpt-4o").build()
        val agent = Agent.builder("lc4j").model(chat).tools(Weather()).build()
        assertContains(agent.run(TurnRequest("lc4j", "use get_weather for Oslo")).text, "sunny in Oslo")

        val streaming = OpenAiStreamingChatModel.builder().baseUrl(ModelStub.baseUrl).apiKey("k").modelName("gpt-4o").build()
        val deltas = StringBuilder()
        // The listener lambda receives each text delta as it streams.
        val response = ModelClient.langChain4j(streamingChatModel = streaming).generate(ask("hi there")) { deltas.append(it) }
        assertEquals("You said: hi there", response.message.text)
        assertEquals(response.message.text, deltas.toString())
        // Neither a chat model nor a streaming one is given, so there is nothing to wrap.
        assertFailsWith<IllegalArgumentException> { ModelClient.langChain4j() }
    }

    @Test
    fun `a command-line reply under ToolChoice NONE has no tool calls and finishes with STOP`() = runBlocking<Unit> {
        // The stand-in calls a tool that the system prompt lists and the user names, whatever the request allows.
        val system = "- get_weather: Weather\n  parameters: {\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"}}}"
        val response = Models.of("claude-cli:sonnet") { stub("claude-cli") }
            .generate(ModelRequest(system, listOf(UserMessage("use get_weather for Paris")), toolChoice = ToolChoice.NONE))
        assertEquals(emptyList(), response.message.toolCalls)
        assertEquals(FinishReason.STOP, response.finishReason)
    }

    @Test
    fun `an image goes to a LangChain4j model under its canonical MIME type`() = runBlocking<Unit> {
        var sent: String? = null
        val chat = object : ChatModel {
            override fun doChat(request: ChatRequest): ChatResponse {
                // Captures the MIME type of the single image in the last user message.
                sent = (request.messages().last() as dev.langchain4j.data.message.UserMessage).contents()
                    .filterIsInstance<ImageContent>().single().image().mimeType()
                return ChatResponse.builder().aiMessage(AiMessage.from("seen")).build()
            }
        }
        // Registered as "image/jpg", while the test expects the LangChain4j model to see
        // "image/jpeg".
        val image = Attachment.of("image/jpg", byteArrayOf(-1, -40, -1), "cat.jpg")
        ModelClient.langChain4j(chat).generate(ModelRequest(null, listOf(UserMessage("look", attachments = listOf(image)))))
        assertEquals("image/jpeg", sent)
    }

    @Test
    fun `a router picks routes by purpose and falls back when the first route is down`() = runBlocking<Unit> {
        val working = Models.of("anthropic:claude-sonnet-4-5") { stub("anthropic") }
        // The model name makes the stub answer with status 503. With no retries, the first failure
        // is final.
        val down = Models.of("openai:status-503") { stub("openai"); maxRetries = 0 }
        val router = ModelRouter.builder()
            .route("main", down.withFallback(working))
            .route("cheap", "gemini:gemini-2.5-flash") { stub("gemini") }
            .purpose(ModelPurpose.SUMMARY, "cheap")
            .build()
        // SUMMARY is mapped to "cheap", and GUARD has no mapping, so it resolves to "main".
        assertEquals("cheap", router.resolve(RouteRequest(ModelPurpose.SUMMARY)).name)
        assertEquals("main", router.resolve(RouteRequest(ModelPurpose.GUARD)).name)

        // The turn goes through "main": the down primary fails and the fallback answers.
        assertEquals("You said: hello", Agent.builder("routed").models(router).build().run(TurnRequest("r", "hello")).text)
        // The primary is now parked, so the next call goes straight to the fallback.
        assertEquals("primary parked after outage", router.resolve(RouteRequest(ModelPurpose.MAIN)).client.generate(ask("again")).fallbackReason)

        // A newly built wrapper has no parked primary, so it tries the 503 model first and reports
        // that failure as the fallback reason.
        val fresh = down.withFallback(working).generate(ask("once"))
        assertEquals("You said: once", fresh.message.text)
        assertContains(fresh.fallbackReason.orEmpty(), "503")
        // A bad request is the caller's fault, not an outage: no fallback.
        assertFailsWith<Exception> { Models.of("openai:status-400") { stub("openai"); maxRetries = 0 }.withFallback(working).generate(ask("x")) }
    }

    @Test
    fun `reasoning effort is mapped to each provider's own setting`() = runBlocking<Unit> {
        // The client-level [effort] applies unless [perRequest] overrides it through the request
        // parameters. The body is looked up by the model name after the ':'.
        suspend fun sent(id: String, effort: ReasoningEffort, perRequest: ReasoningEffort? = null, api: OpenAiApi = OpenAiApi.CHAT_COMPLETIONS): JsonNode {
            val client = Models.of(id) { stub(id); streaming = false; reasoningEffort = effort; openAiApi = api }
            client.generate(ask("think").copy(parameters = ModelParameters(reasoningEffort = perRequest)))
            return lastRequest(id.substringAfter(':'))
        }
        // MAX maps to "xhigh" for o3, and a per-request LOW replaces the client setting.
        assertEquals("xhigh", sent("openai:o3", ReasoningEffort.MAX)["reasoning_effort"].asText())
        assertEquals("low", sent("openai:o3", ReasoningEffort.MAX, perRequest = ReasoningEffort.LOW)["reasoning_effort"].asText())
        // The Responses API nests the value under reasoning.effort.
        assertEquals("high", sent("openai:o4-mini", ReasoningEffort.HIGH, api = OpenAiApi.RESPONSES)["reasoning"]["effort"].asText())
        // For claude-sonnet-4-5, HIGH becomes enabled thinking with a budget of 6144 tokens.
        val budget = sent("anthropic:claude-sonnet-4-5", ReasoningEffort.HIGH)["thinking"]
        assertEquals("enabled", budget["type"].asText())
        assertEquals(6144, budget["budget_tokens"].asInt())
        // For claude-opus-4-6, MAX goes to output_config.effort with adaptive thinking.
        val adaptive = sent("anthropic:claude-opus-4-6", ReasoningEffort.MAX)
        assertEquals("max", adaptive["output_config"]["effort"].asText())
        assertEquals("adaptive", adaptive["thinking"]["type"].asText())
        // NONE sends no thinking field at all.
        assertNull(sent("anthropic:claude-3-7-sonnet", ReasoningEffort.NONE)["thinking"])
        // gemini-2.5 takes a token budget (8192 for MEDIUM), while gemini-3 takes a level. The
        // level is uppercased so its case doesn't matter.
        val older = sent("gemini:gemini-2.5-flash", ReasoningEffort.MEDIUM)["generationConfig"]["thinkingConfig"]
        assertEquals(8192, older["thinkingBudget"].asInt())
        val newer = sent("gemini:gemini-3-pro", ReasoningEffort.NONE)["generationConfig"]["thinkingConfig"]
        assertEquals("MINIMAL", newer["thinkingLevel"].asText().uppercase())
    }

    @Test
    fun `a request token counter counts a request's tokens`() = runBlocking<Unit> {
        // Counts system, messages and tool definitions with the library's local tokenizer.
        val counter = object : RequestTokenCounter {
            override suspend fun count(request: ModelRequest): TokenCountResult {
                // The system prompt if present, each message text, and for each tool its name,
                // description and parameters joined into one string.
                val parts = listOfNotNull(request.system) + request.messages.map { it.text } +
                    request.tools.map { it.name + it.description + it.parameters }
                return TokenCountResult.Counted("gpt-4o", parts.sumOf { TokenEstimator.CL100K_BASE.estimate(it) },
                    TokenCountSource.LOCAL_TOKENIZER, TokenCountCoverage.FULL_REQUEST)
            }
        }
        val tool = ToolSpec("get_weather", "Weather for a city", JsonObjectSchema.builder().addStringProperty("city").build())
        val plain = counter.count(ask("hello world")) as TokenCountResult.Counted
        val withTool = counter.count(ask("hello world").copy(tools = listOf(tool))) as TokenCountResult.Counted
        // "hello world" with no system prompt counts as 2 tokens, and adding the tool definition
        // raises the count.
        assertEquals(2, plain.inputTokens)
        assertTrue(withTool.inputTokens > plain.inputTokens)
    }

    @Test
    fun `a missing API key or an unknown provider id is reported`() {
        // Skipped when the environment supplies an Anthropic key, since the test needs the key to
        // be missing.
        assumeTrue(System.getenv("ANTHROPIC_API_KEY").isNullOrBlank())
        // A blank key counts as missing, and the error names the environment variable to set.
        val noKey = assertFailsWith<IllegalStateException> { Models.of("anthropic:claude-sonnet-4-5") { apiKey = " " } }
        assertContains(noKey.message!!, "No API key for anthropic")
        assertContains(noKey.message!!, "ANTHROPIC_API_KEY")

        val unknown = assertFailsWith<IllegalArgumentException> { Agent.builder("a").model("acme:large") }
        assertContains(unknown.message!!, "No model provider 'acme'")
        // The unknown-provider message lists the known providers in alphabetical order.
        assertContains(unknown.message!!, "anthropic, claude-cli, codex-cli, gemini, openai, perplexity")
        // An id without a "provider:" prefix is rejected with a hint at the expected form.
        assertContains(assertFailsWith<IllegalArgumentException> { Models.of("gpt-4o") }.message!!, "provider:model")
    }
}
