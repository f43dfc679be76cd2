/*
 * Configures the shared HTTP decision call for OpenAI: a bearer key header, a scale chosen from
 * the model name, a body that sends each question as a named predicate object, and readers for the
 * answers array and input-token usage.
 */
package com.altatix.aiagent.internal.decision

import com.altatix.aiagent.decision.ScoreScale
import com.altatix.aiagent.internal.provider.apiKey
import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.model.ModelOptions
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

/** OpenAI decision call. */
internal class OpenAiDecider(
    model: String,
    options: ModelOptions,
) : HttpDecider(
    model = model,
    options = options,
    defaultBaseUrl = "https://api.openai.com/v1",
    defaultPath = "/decisions",
) {
    override val authorization: Map<String, String> =
        mapOf(
            "Authorization" to
                "Bearer " + apiKey("openai", options, listOf("OPENAI_API_KEY")),
        )

    override val scale: ScoreScale = ScoreScale.openai(model)

    override fun body(evidence: String, questions: List<Pair<String, String>>): ObjectNode {
        val body = MAPPER.createObjectNode().put("model", model).put("input", evidence)
        body.putArray("questions").let { array ->
            for ((key, instructions) in questions) {
                array.addObject()
                    .put("type", "predicate")
                    .put("name", key)
                    .put("instructions", instructions)
            }
        }
        return body
    }

    /**
     * Answers whose type is refusal are dropped, so their questions are missing from the map; a
     * repeated name keeps its last probability.
     */
    override fun answers(response: JsonNode): Map<String, Double> =
        response
            .path("answers")
            // Refusals are skipped.
            .filter { it.path("type").asText() != "refusal" }
            .associate { answer ->
                val key = answer.path("name").asText()
                // answer["probability"] is null when the field is absent; that raw node and the
                // key go to the probability helper.
                key to probability(answer["probability"], key)
            }

    /**
     * Missing usage fields give 0 through path and asInt(0).
     */
    override fun usage(response: JsonNode): TokenUsage =
        TokenUsage(inputTokens = response.path("usage").path("input_tokens").asInt(0))
}
