/*
 * Turns a decision request into one JSON POST and the reply into scores, with subclasses supplying
 * only the provider-specific parts. [decide] asks [body] for the payload, adds the [authorization]
 * headers and the optional timeout, and sends it on one shared HTTP/1.1 client. Timeouts, I/O
 * errors, non-2xx statuses and replies that are not a JSON object become a DecisionFailure of the
 * matching kind. [usage] is read before [answers], so a failure while reading answers still
 * carries the spent tokens. [keyedQuestions], [keyedAnswers] and [probability] serve providers
 * whose wire format keys questions and answers by question key.
 */
package com.altatix.aiagent.internal.decision

import com.altatix.aiagent.decision.Decider
import com.altatix.aiagent.decision.DecisionRequest
import com.altatix.aiagent.decision.DecisionResult
import com.altatix.aiagent.decision.ScoreScale
import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.model.ModelOptions
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import kotlinx.coroutines.future.await
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException

/**
 * A decision call to a provider's decisions endpoint: the evidence and the questions are posted as
 * JSON to [ModelOptions.baseUrl] (or [defaultBaseUrl]) plus [defaultPath], with the provider's
 * [authorization] headers. Subclasses shape the [body] and read the [answers] and [usage].
 */
internal abstract class HttpDecider(
    protected val model: String,
    private val options: ModelOptions,
    private val defaultBaseUrl: String,
    private val defaultPath: String,
) : Decider {
    /** Headers that carry the API key. */
    protected abstract val authorization: Map<String, String>

    /** The scale every score of this provider and model is read on. */
    protected abstract val scale: ScoreScale

    /** The request body; [questions] are (key, instructions) pairs. */
    protected abstract fun body(evidence: String, questions: List<Pair<String, String>>): ObjectNode

    /** Scores by question key; a refused question has no entry. */
    protected abstract fun answers(response: JsonNode): Map<String, Double>

    /** Tokens the call spent; ZERO unless the provider reports them. */
    protected open fun usage(response: JsonNode): TokenUsage = TokenUsage.ZERO

    override suspend fun decide(request: DecisionRequest): DecisionResult {
        val payload = body(request.evidence, request.questions.map { it.key to it.instructions })
        // Trailing slashes are trimmed from the base URL before [defaultPath] is appended, so a
        // base given with a final slash does not produce a doubled slash when the path starts with
        // one.
        val http =
            HttpRequest
                .newBuilder(URI.create((options.baseUrl ?: defaultBaseUrl).trimEnd('/') + defaultPath))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(payload)))
        authorization.forEach { (name, value) -> http.header(name, value) }
        // With no timeout in the options the request sets no per-request limit.
        options.timeout?.let { http.timeout(it) }

        val response =
            try {
                // sendAsync with await suspends the coroutine instead of blocking a thread while
                // the provider answers; the whole body is read into a String.
                CLIENT.sendAsync(http.build(), HttpResponse.BodyHandlers.ofString()).await()
            } catch (error: HttpTimeoutException) {
                // HttpTimeoutException is a subclass of IOException, so it must be caught first to
                // be reported as TIMEOUT rather than PROVIDER_ERROR.
                throw DecisionFailure(DecisionFailure.Kind.TIMEOUT, "The decision call to $model timed out", error)
            } catch (error: IOException) {
                throw DecisionFailure(DecisionFailure.Kind.PROVIDER_ERROR, "The decision call to $model failed", error)
            }
        // Any status outside 2xx fails. Only the first 500 characters of the body go into the
        // message, which bounds its length.
        if (response.statusCode() !in 200..299) {
            throw DecisionFailure(
                DecisionFailure.Kind.PROVIDER_ERROR,
                "The decision call to $model answered ${response.statusCode()}: ${response.body().take(500)}",
            )
        }
        val root =
            try {
                MAPPER.readTree(response.body())
            } catch (error: JsonProcessingException) {
                throw DecisionFailure(DecisionFailure.Kind.MALFORMED_RESPONSE, "The decision answer is not JSON", error)
            }
        // Only a JSON object passes. A top-level array, string or number fails, and so does an
        // empty body, whether readTree gives null or a non-object node for it.
        if (root == null || !root.isObject) throw malformed("The decision answer is not a JSON object")
        val usage = usage(root)
        val scores =
            try {
                answers(root)
            } catch (failure: DecisionFailure) {
                // The tokens were spent even though the answer cannot be used.
                throw DecisionFailure(failure.kind, failure.message.orEmpty(), failure.cause, usage)
            }
        return DecisionResult(scores = scores, usage = usage, scale = scale)
    }

    /** The questions as one object keyed by question key, each holding its instructions. */
    protected fun keyedQuestions(questions: List<Pair<String, String>>): ObjectNode =
        MAPPER.createObjectNode().also { keyed ->
            for ((key, instructions) in questions) keyed.put(key, instructions)
        }

    /**
     * Reads `answers` as an object keyed by question key, each answer holding its `probability`.
     * Refusals (`"type": "refusal"`) get no score.
     */
    protected fun keyedAnswers(response: JsonNode): Map<String, Double> =
        response
            .path("answers")
            .properties()
            .filter { (_, answer) -> answer.path("type").asText() != "refusal" }
            .associate { (key, answer) -> key to probability(answer["probability"], key) }

    /** A probability must be a JSON number in [0, 1]; anything else fails the decision. */
    protected fun probability(node: JsonNode?, key: String): Double {
        // A numeric string such as "0.5" fails because only number nodes pass isNumber; a missing
        // "probability" key gives a null node and fails too.
        val value = node?.takeIf { it.isNumber }?.asDouble()
        // NaN would pass both comparisons, which is why isFinite is checked. The bounds are
        // inclusive, so exactly 0.0 and 1.0 are accepted.
        if (value == null || !value.isFinite() || value < 0.0 || value > 1.0) {
            throw malformed("The probability for '$key' is not a number in [0, 1]")
        }
        return value
    }

    /**
     * Builds the failure without a cause or usage; when it is thrown from [answers], [decide]
     * rethrows it with the call's usage attached.
     */
    private fun malformed(message: String): DecisionFailure =
        DecisionFailure(DecisionFailure.Kind.MALFORMED_RESPONSE, message)

    companion object {
        // Shared with subclasses so payloads are built and parsed with one mapper; an ObjectMapper
        // can be shared across threads once configured.
        val MAPPER: ObjectMapper = ObjectMapper()

        // One client for every decider instance, pinned to HTTP/1.1; each HttpClient keeps its own
        // connection pool, so it is built once.
        private val CLIENT: HttpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
    }
}
