/*
 * Configures the shared HTTP decision call for Perplexity: a bearer key header with two candidate
 * variable names for apiKey, a scale chosen from the model name, a body that carries the evidence
 * under state, and the shared keyed-answer reader.
 */
package com.altatix.aiagent.internal.decision

import com.altatix.aiagent.decision.ScoreScale
import com.altatix.aiagent.internal.provider.apiKey
import com.altatix.aiagent.model.ModelOptions
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

/** Perplexity decision call. */
internal class PerplexityDecider(
    model: String,
    options: ModelOptions,
) : HttpDecider(
    model = model,
    options = options,
    defaultBaseUrl = "https://api.perplexity.ai",
    defaultPath = "/v1/decisions",
) {
    /**
     * apiKey runs once, when the decider is built, not on each call.
     */
    override val authorization: Map<String, String> =
        mapOf(
            "Authorization" to
                "Bearer " +
                apiKey("perplexity", options, listOf("PERPLEXITY_API_KEY", "PPLX_API_KEY")),
        )

    override val scale: ScoreScale = ScoreScale.perplexity(model)

    /** Perplexity takes the evidence as "state". */
    override fun body(evidence: String, questions: List<Pair<String, String>>): ObjectNode =
        MAPPER
            .createObjectNode()
            .put("model", model)
            .put("state", evidence)
            .set<ObjectNode>("questions", keyedQuestions(questions))

    /**
     * Answers are read by the same keyedAnswers helper that Gemini uses.
     */
    override fun answers(response: JsonNode): Map<String, Double> = keyedAnswers(response)
}
