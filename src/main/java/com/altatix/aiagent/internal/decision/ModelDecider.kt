/*
 * Scores questions through a chat model: the prompt lists the evidence and each question's
 * instructions under short keys q0, q1 and so on, the JSON object is cut out of the reply text,
 * and each short key is mapped back to the question's own key. A reply without that JSON, with an
 * unknown key or with a score outside [0, 1] raises a DecisionFailure of kind MALFORMED_RESPONSE.
 */
package com.altatix.aiagent.internal.decision

import com.altatix.aiagent.decision.Decider
import com.altatix.aiagent.decision.DecisionRequest
import com.altatix.aiagent.decision.DecisionResult
import com.altatix.aiagent.decision.ScoreScale
import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelPurpose
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ToolChoice
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Scores questions by asking a chat model and reading its answer.
 */
internal class ModelDecider(
    private val client: ModelClient,

    /**
     * Whether the result reports the tokens the model call spent.
     */
    private val reportUsage: Boolean,
) : Decider {
    /**
     * Questions the model leaves unscored are absent from the result, and if a key is scored
     * twice, the later score wins.
     */
    override suspend fun decide(request: DecisionRequest): DecisionResult {
        // The model answers with these short keys; they map back to the questions' own keys.
        val keys = request.questions.indices.associate { "q$it" to request.questions[it].key }

        val response =
            client.generate(
                ModelRequest(
                    system = SYSTEM,
                    messages = listOf(UserMessage(text = prompt(request))),
                    toolChoice = ToolChoice.NONE,
                    purpose = ModelPurpose.TOOL_SELECTION,
                ),
            )
        val scores = scoresOf(response.message.text)

        val values = LinkedHashMap<String, Double>()
        for (score in scores) {
            val key = score.path("key").asText().trim()
            val statement = keys[key] ?: throw malformed("The model scored an unknown statement '$key'")
            // Only JSON numbers count, so a quoted "0.5" is rejected; 1.2 fails the range check
            // while 1.0 passes.
            val value = score.path("score").takeIf { it.isNumber }?.asDouble()
            if (value == null || !value.isFinite() || value < 0.0 || value > 1.0) {
                throw malformed("The model's score for '$key' is not a number in [0, 1]")
            }
            values[statement] = value
        }
        // The scale is always CHAT_MODEL, and usage is zeroed unless reportUsage is set.
        return DecisionResult(
            scores = values,
            usage = if (reportUsage) response.usage else TokenUsage.ZERO,
            scale = ScoreScale.CHAT_MODEL,
        )
    }

    /**
     * Reads the JSON object out of the answer.
     *
     * The object is taken from the first '{' to the last '}', so text around it is ignored.
     */
    private fun scoresOf(text: String): JsonNode {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        // Fails when there is no '{' (start is -1), no '}' (the range is empty) or the last '}'
        // comes before the first '{'; for "Sure: {...}" start is 6.
        if (start !in 0..<end) throw malformed("The model did not answer with JSON")
        val root =
            try {
                MAPPER.readTree(text.substring(start, end + 1))
            } catch (error: JsonProcessingException) {
                throw DecisionFailure(
                    DecisionFailure.Kind.MALFORMED_RESPONSE,
                    "The model's answer is not valid JSON",
                    error,
                )
            }
        // get returns null when the root is not an object or has no scores field, so both cases
        // end at the check below.
        val scores = root?.get("scores")
        if (scores == null || !scores.isArray) {
            throw malformed("The model's answer has no scores array")
        }
        return scores
    }

    private fun malformed(message: String): DecisionFailure =
        DecisionFailure(DecisionFailure.Kind.MALFORMED_RESPONSE, message)

    /**
     * The keys q0, q1 and so on follow question order, matching the map built in decide; the
     * question's own key never reaches the model.
     */
    private fun prompt(request: DecisionRequest): String =
        buildString {
            appendLine("Evidence:")
            appendLine(request.evidence.trim())
            appendLine()
            appendLine("Statements:")
            for (index in request.questions.indices) {
                appendLine("- q$index: ${request.questions[index].instructions}")
            }
        }

    private companion object {
        private val MAPPER = ObjectMapper()
        private val SYSTEM =
            """
            For each statement, give the probability from 0 to 1 that it is true for the evidence. Score every statement.
            Answer with JSON only, in this shape: {"scores": [{"key": "q0", "score": 0.0}]}
            """.trimIndent()
    }
}
