/*
 * Configures the shared HTTP decision call for Gemini, supplying the key header, a score scale
 * chosen from the model name, the request body and readers for answers and token usage.
 */
package com.altatix.aiagent.internal.decision

import com.altatix.aiagent.decision.ScoreScale
import com.altatix.aiagent.internal.provider.apiKey
import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.model.ModelOptions
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

/** Google Gemini decision call. */
internal class GeminiDecider(
    model: String,
    options: ModelOptions,
) : HttpDecider(
    model = model,
    options = options,
    defaultBaseUrl = "https://generativelanguage.googleapis.com/v1beta",
    defaultPath = "/decisions",
) {
    /**
     * Evaluated once, at construction; the key travels in the x-goog-api-key header, and apiKey is
     * handed two candidate variable names.
     */
    override val authorization: Map<String, String> =
        mapOf(
            "x-goog-api-key" to
                apiKey("gemini", options, variables = listOf("GEMINI_API_KEY", "GOOGLE_API_KEY")),
        )

    override val scale: ScoreScale = ScoreScale.gemini(model)

    override fun body(evidence: String, questions: List<Pair<String, String>>): ObjectNode =
        MAPPER
            .createObjectNode()
            .put("model", model)
            .put("input", evidence)
            .set<ObjectNode>("questions", keyedQuestions(questions))

    override fun answers(response: JsonNode): Map<String, Double> = keyedAnswers(response)

    /**
     * Counts input tokens only; if usage or total_input_tokens is missing, path yields a missing
     * node and asInt gives 0.
     */
    override fun usage(response: JsonNode): TokenUsage =
        TokenUsage(inputTokens = response.path("usage").path("total_input_tokens").asInt(0))
}
