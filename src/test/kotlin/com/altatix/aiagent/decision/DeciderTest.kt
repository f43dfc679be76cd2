/*
 * Checks the Decider implementations, which score a piece of evidence against keyed questions and
 * return a score per key, a ScoreScale and token usage. byModel is tested with a fake ModelClient
 * that reads byModel's prompt and scores each statement itself. A test-chosen function then shapes
 * the reply, so both well-formed and malformed answers can be produced. The openai, gemini and
 * perplexity deciders run against ModelStub's base URL. The last test covers missing API keys and
 * a provider error.
 */
package com.altatix.aiagent.decision

import com.altatix.aiagent.internal.decision.DecisionFailure
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelOptions
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ModelStreamListener
import com.altatix.aiagent.testing.ModelStub
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class DeciderTest {
    private val request =
        DecisionRequest(
            evidence = "My parcel is late",
            questions = listOf(DecisionQuestion("parcel", "The user mentions a parcel"), DecisionQuestion("bill", "The user mentions a bill")),
        )

    /**
     * Scores each "- qN: ... <word>" statement 1 when its last word is in the evidence; [answer]
     * shapes the reply from the (key, score) pairs.
     */
    private class Model(val answer: (List<Pair<String, Double>>) -> String) : ModelClient {
        // The fake relies on the prompt layout byModel writes: evidence between "Evidence:" and
        // "Statements:", then one "- qN: ..." line per question. For "- q1: The user mentions a
        // parcel", drop(2) leaves "q1: ...", so the key is "q1". Its last word "parcel" occurs in
        // "my parcel is late", giving 1.0. byModel must map "q1" back to "parcel", as the first
        // test asserts.
        override suspend fun generate(request: ModelRequest, stream: ModelStreamListener?): ModelResponse {
            val prompt = request.messages.filterIsInstance<UserMessage>().single().text
            val evidence = prompt.substringAfter("Evidence:").substringBefore("Statements:").lowercase()
            val scores = prompt.lines().filter { it.startsWith("- q") }.map { line ->
                line.drop(2).substringBefore(':') to if (line.substringAfterLast(' ') in evidence) 1.0 else 0.0
            }
            // Input tokens are the prompt length, so usage is positive whenever a prompt was sent.
            return ModelResponse(AssistantMessage(answer(scores)), usage = TokenUsage(inputTokens = prompt.length))
        }
    }

    /**
     * The JSON is wrapped in prose before and after, so byModel has to find it inside the reply.
     */
    private fun json(scores: List<Pair<String, Any>>) =
        """Sure: {"scores": [${scores.joinToString { (k, s) -> """{"key": "$k", "score": $s}""" }}]} done"""

    @Test
    fun `byModel asks the model and maps its scores back to the question keys`() = runBlocking {
        val result = Decider.byModel(Model(::json)).decide(request)
        assertEquals(mapOf("parcel" to 1.0, "bill" to 0.0), result.scores)
        assertEquals(ScoreScale.CHAT_MODEL, result.scale)
        assertEquals(true, result.usage.inputTokens > 0)
    }

    @Test
    fun `byModel fails on an unknown key, a score outside 0 to 1, a string score or no JSON`() = runBlocking {
        // In order, the faulty answers are: keys prefixed with "x" that match no question, scores
        // raised by 1.5 to 1.5 and 2.5, scores quoted as strings, and bare pairs with no JSON at
        // all.
        val faulty: List<(List<Pair<String, Double>>) -> String> =
            listOf(
                { s -> json(s.map { (k, v) -> "x$k" to v }) },
                { s -> json(s.map { (k, v) -> k to v + 1.5 }) },
                { s -> json(s.map { (k, v) -> k to "\"$v\"" }) },
                { s -> s.joinToString() },
            )
        for (answer in faulty) {
            // Every one of these is reported as MALFORMED_RESPONSE rather than as a partial
            // result.
            val failure = assertFailsWith<DecisionFailure> { Decider.byModel(Model(answer)).decide(request) }
            assertEquals(DecisionFailure.Kind.MALFORMED_RESPONSE, failure.kind)
        }
    }

    @Test
    fun `openai, gemini and perplexity score each question on their own scale and skip refusals`() = runBlocking {
        // Every HTTP decider is pointed at ModelStub with an explicit key, so no environment
        // variable is needed. The third element of each triple says whether that provider reports
        // input tokens.
        val stub: ModelOptions.() -> Unit = { baseUrl = ModelStub.baseUrl; apiKey = "key" }
        val deciders =
            listOf(
                Triple(Decider.openai("d1", stub), ScoreScale.openai("d1"), true),
                Triple(Decider.gemini("d1", stub), ScoreScale.gemini("d1"), true),
                Triple(Decider.perplexity("d1", stub), ScoreScale.perplexity("d1"), false),
            )
        val asked =
            DecisionRequest(
                evidence = "My parcel from Berlin is late",
                questions = listOf(
                    DecisionQuestion("parcel", "Mentions parcel Berlin"),
                    DecisionQuestion("weather", "Mentions weather"),
                    // The stand-in refuses a question without instructions.
                    DecisionQuestion("blank", " "),
                ),
            )
        for ((decider, scale, reportsUsage) in deciders) {
            val result = decider.decide(asked)
            // The question whose text is only whitespace gets no score at all. Passing
            // scale.source as the message names the provider when an assertion fails.
            assertEquals(mapOf("parcel" to 0.6667, "weather" to 0.01), result.scores, scale.source)
            assertEquals(scale, result.scale)
            assertEquals(reportsUsage, result.usage.inputTokens > 0, scale.source)
        }
    }

    @Test
    fun `http deciders fail without a key as apiKey says, and on a provider error`() = runBlocking {
        // Each factory is called with no key set, and the map's keys are the variable names its
        // error message must mention.
        val missing = mapOf<String, () -> Decider>(
            "OPENAI_API_KEY" to { Decider.openai() },
            "GEMINI_API_KEY or GOOGLE_API_KEY" to { Decider.gemini() },
            "PERPLEXITY_API_KEY or PPLX_API_KEY" to { Decider.perplexity() },
        )
        for ((variables, factory) in missing) {
            // The failure comes from building the decider, before any decide call.
            val failure = assertFailsWith<IllegalStateException> { factory() }
            assertTrue(variables in failure.message!!, failure.message)
        }
        val failing = Decider.openai("status-503") { baseUrl = ModelStub.baseUrl; apiKey = "key" }
        // With this model name the call ends in PROVIDER_ERROR, a different kind from the
        // malformed-reply failures above.
        val failure = assertFailsWith<DecisionFailure> { failing.decide(request) }
        assertEquals(DecisionFailure.Kind.PROVIDER_ERROR, failure.kind)
    }
}
