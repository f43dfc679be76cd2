package com.altatix.aiagent.testing

import com.altatix.aiagent.decision.Decider
import com.altatix.aiagent.decision.DecisionQuestion
import com.altatix.aiagent.decision.DecisionRequest
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.ToolMessage
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelOptions
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.Models
import com.altatix.aiagent.model.OpenAiApi
import com.altatix.aiagent.tool.ToolSpec
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.openai.OpenAiResponsesChatModel
import dev.langchain4j.model.openai.OpenAiResponsesStreamingChatModel
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class StubCheckTest {
    private val tool = ToolSpec("get_weather", "Weather for a city",
        JsonObjectSchema.builder().addStringProperty("city").addIntegerProperty("days").required("city").build())

    private fun check(label: String, client: ModelClient) = runBlocking {
        for (stream in listOf(false, true)) {
            val deltas = StringBuilder()
            val listener = if (stream) com.altatix.aiagent.model.ModelStreamListener { deltas.append(it) } else null
            val plain = client.generate(ModelRequest("Be brief.", listOf(UserMessage("hello there"))), listener)
            assertEquals("You said: hello there", plain.message.text, "$label plain stream=$stream")
            if (stream && label != "codex-cli") assertEquals("You said: hello there", deltas.toString(), "$label deltas")
            println("$label stream=$stream usage=${plain.usage} finish=${plain.finishReason}")
            val user = UserMessage("use get_weather for Paris for 3 days")
            val call = client.generate(ModelRequest("Be brief.", listOf(user), tools = listOf(tool)), listener)
            val tc = call.message.toolCalls.single()
            assertEquals("get_weather", tc.name, label)
            assertTrue(tc.arguments.contains("Paris") && tc.arguments.contains("3"), "$label ${tc.arguments}")
            println("$label stream=$stream call=${tc} finish=${call.finishReason} usage=${call.usage}")
            val id = tc.id.ifEmpty { "c1" }
            val msgs = listOf(user, call.message.copy(toolCalls = listOf(tc.copy(id = id))), ToolMessage(id, "get_weather", "sunny and 21C"))
            val after = client.generate(ModelRequest("Be brief.", msgs, tools = listOf(tool)), listener)
            assertEquals("Tool result: sunny and 21C", after.message.text, "$label after stream=$stream")
        }
    }

    private fun opts(o: ModelOptions) { o.baseUrl = ModelStub.baseUrl; o.apiKey = "test"; o.maxRetries = 0 }

    @Test fun openaiChat() = check("openai", Models.of("openai:gpt-4o") { opts(this) })
    @Test fun openaiResponses() = check("responses", Models.of("openai:gpt-5") { opts(this); openAiApi = OpenAiApi.RESPONSES })
    @Test fun anthropic() = check("anthropic", Models.of("anthropic:claude-sonnet-4-5") { opts(this) })
    @Test fun anthropicAdaptive() = check("anthropic46", Models.of("anthropic:claude-opus-4-6") { opts(this); reasoningEffort = com.altatix.aiagent.model.ReasoningEffort.HIGH })
    @Test fun gemini() = check("gemini", Models.of("gemini:gemini-2.5-flash") { opts(this) })
    @Test fun perplexity() = check("perplexity", Models.of("perplexity:sonar") { opts(this) })
    @Test fun claudeCli() = check("claude-cli", Models.of("claude-cli:sonnet") { baseUrl = ModelStub.claude })
    @Test fun codexCli() = check("codex-cli", Models.of("codex-cli:default") { baseUrl = ModelStub.codex })
    @Test fun lc4jResponses() = check("lc4j-responses", ModelClient.langChain4j(
        OpenAiResponsesChatModel.builder().baseUrl(ModelStub.baseUrl).apiKey("k").modelName("gpt-5").build(),
        OpenAiResponsesStreamingChatModel.builder().baseUrl(ModelStub.baseUrl).apiKey("k").modelName("gpt-5").build()))

    @Test fun deciders() = runBlocking {
        val req = DecisionRequest("The user wants the weather in Paris tomorrow",
            listOf(DecisionQuestion("weather", "Is this about the weather in Paris?"), DecisionQuestion("code", "Compile source code"), DecisionQuestion("none", " ")))
        for (d in listOf(Decider.openai("m") { opts(this) }, Decider.gemini("m") { opts(this) }, Decider.perplexity("m") { opts(this) })) {
            val r = d.decide(req)
            println("decider ${r.scale.source} ${r.scores} ${r.usage}")
            assertTrue(r.scores.getValue("weather") > r.scores.getValue("code"))
            assertTrue("none" !in r.scores)
        }
    }
}
