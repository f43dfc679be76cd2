/*
 * Adapts a provider-neutral model request to the OpenAI Responses API and turns the reply back
 * into an assistant message with text, tool calls, token usage and a finish reason. generate
 * builds the parameters first, through params, toInput, userContent, attachment and function, then
 * either makes one blocking call or reads a stream, and hands the result to toResponse as a
 * Jackson tree. Because nothing is stored server-side, state travels on the messages themselves.
 * toResponse writes unmapped output items under ITEMS and call namespaces under NAMESPACES, and
 * toInput reads both back when the same assistant message is replayed on the next call.
 */
package com.altatix.aiagent.internal.model

import com.altatix.aiagent.document.DocumentTypes
import com.altatix.aiagent.internal.document.DocumentRendering
import com.altatix.aiagent.internal.provider.OpenAiReasoning
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.Attachment
import com.altatix.aiagent.message.FinishReason
import com.altatix.aiagent.message.Message
import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.message.ToolCall
import com.altatix.aiagent.message.ToolMessage
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelOptions
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ModelStreamListener
import com.altatix.aiagent.model.ReasoningEffort
import com.altatix.aiagent.model.ToolChoice
import com.altatix.aiagent.tool.ToolSpec
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.json.JsonMapper
import com.openai.client.OpenAIClient
import com.openai.client.okhttp.OpenAIOkHttpClient
import com.openai.core.JsonValue
import com.openai.core.jsonMapper
import com.openai.errors.OpenAIServiceException
import com.openai.models.Reasoning
import com.openai.models.responses.FunctionTool
import com.openai.models.responses.ResponseCreateParams
import com.openai.models.responses.ResponseIncludable
import com.openai.models.responses.ResponseInputItem
import com.openai.models.responses.ToolChoiceOptions
import com.openai.models.responses.ToolSearchTool
import dev.langchain4j.exception.HttpException
import dev.langchain4j.internal.JsonSchemaElementUtils
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import org.slf4j.LoggerFactory

/**
 * [ModelClient] for the OpenAI Responses API, built on the official OpenAI Java SDK.
 *
 * Requests are assembled as JSON maps and converted to SDK input items. Output items this client
 * does not map to text or tool calls are kept on the [AssistantMessage] and replayed verbatim on
 * the next turn.
 */
public class OpenAiResponsesModelClient internal constructor(
    private val client: OpenAIClient,
    override val modelId: String,
    private val reasoningEffort: ReasoningEffort?,
    private val streaming: Boolean,
    private val temperature: Double? = null,
    private val maxOutputTokens: Int? = null,
) : ModelClient {
    /**
     * True because params sends deferred tools with deferred loading and adds the tool search tool
     * whenever any are offered.
     */
    override val supportsDeferredTools: Boolean
        get() = true

    /**
     * Streaming is used only when a listener is given and the client was built with streaming on.
     * Otherwise the listener is ignored and a single blocking call is made.
     */
    override suspend fun generate(
        request: ModelRequest,
        stream: ModelStreamListener?,
    ): ModelResponse {
        val params = params(request)
        val response = try {
            if (stream != null && streaming) {
                streamed(params, stream)
            } else {
                // runInterruptible moves the blocking SDK call to the IO dispatcher and interrupts
                // its thread on cancellation. The SDK response is converted to a JsonNode, so both
                // paths give toResponse the same shape.
                runInterruptible(Dispatchers.IO) { tree(client.responses().create(params)) }
            }
        } catch (e: OpenAIServiceException) {
            // Surfaced as an HttpException carrying the status code.
            throw HttpException(e.statusCode(), e.message).also { it.initCause(e) }
        } catch (e: Exception) {
            // If the coroutine was cancelled, this throws CancellationException in place of
            // whatever exception the interrupted call raised. Cancellation is therefore reported
            // as cancellation, and other failures are rethrown unchanged.
            currentCoroutineContext().ensureActive()
            throw e
        }

        // The blocking path can return a response whose status is failed. The streaming path
        // already throws on failure events. error raises IllegalStateException carrying the
        // server's error object.
        if (response["status"]?.asText() == "failed") {
            error("OpenAI response failed: ${response["error"]}")
        }
        return toResponse(response)
    }

    /**
     * Text deltas reach the listener on the IO thread as events arrive. The completed or
     * incomplete response from the stream is returned, and if several arrive, the last one is
     * kept.
     */
    private suspend fun streamed(params: ResponseCreateParams, listener: ModelStreamListener): JsonNode {
        // Captured outside the block, because the lambda passed to runInterruptible is not
        // suspending and cannot look up the coroutine context itself.
        val context = currentCoroutineContext()
        return runInterruptible(Dispatchers.IO) {
            client.responses().createStreaming(params).use { stream ->
                var completed: JsonNode? = null
                for (event in stream.stream()) {
                    // Checked per event, so a cancelled call stops reading the stream at the next
                    // event instead of draining it.
                    context.ensureActive()
                    // Each event is converted to a tree and dispatched on its type string; event
                    // types not listed are skipped.
                    val data = tree(event)
                    when (data["type"]?.asText()) {
                        // A truncated response emits "response.incomplete", not
                        // "response.completed"; both carry the response, so both are read.
                        "response.completed", "response.incomplete" -> completed = data["response"]
                        "response.failed", "error" ->
                            error("OpenAI stream failed: ${data["response"]?.get("error") ?: data}")
                        "response.output_text.delta" -> listener.onTextDelta(data["delta"].asText())
                        else -> Unit
                    }
                }
                // use closes the stream whether this returns or throws.
                completed ?: error("OpenAI stream ended without a completed response")
            }
        }
    }

    /**
     * Every value is set on one builder; fields left unset are simply not sent.
     */
    private fun params(request: ModelRequest): ResponseCreateParams {
        // Used only to decide whether tool_choice may be sent.
        val offered = request.tools + request.deferredTools
        val builder = ResponseCreateParams.builder()
            .model(modelId)
            // Nothing is stored server-side; the conversation is replayed in full on every call.
            .store(false)
            // So encrypted reasoning can travel back to a stateless server across turns.
            .addInclude(ResponseIncludable.REASONING_ENCRYPTED_CONTENT)

        // The whole conversation, converted to input items, newest item last.
        val input = request.messages
            .flatMap(::toInput)
            .map { MAPPER.convertValue(it, ResponseInputItem::class.java) }
        // Each map from toInput is converted by the SDK mapper into a ResponseInputItem, so the
        // map keys must follow the API's wire names.
        builder.input(ResponseCreateParams.Input.ofResponse(input))

        // A null or blank system prompt sends no instructions at all.
        request.system?.takeIf { it.isNotBlank() }?.let(builder::instructions)

        // Regular tools are added first, then deferred ones, which are marked for deferred
        // loading.
        request.tools.forEach { builder.addTool(function(it, deferred = false)) }
        request.deferredTools.forEach { builder.addTool(function(it, deferred = true)) }
        // Without the server-side search tool the model never learns the deferred tools exist.
        if (request.deferredTools.isNotEmpty()) builder.addTool(ToolSearchTool.builder().build())

        // tool_choice is only sent when some tool is offered; AUTO leaves it unset.
        if (offered.isNotEmpty()) {
            // For example, REQUIRED with no tools offered sends nothing, because this block is
            // skipped.
            when (request.toolChoice) {
                ToolChoice.AUTO -> Unit
                ToolChoice.REQUIRED -> builder.toolChoice(ToolChoiceOptions.REQUIRED)
                ToolChoice.NONE -> builder.toolChoice(ToolChoiceOptions.NONE)
            }
        }

        // Per-request values take precedence over client defaults. For example, a request
        // temperature of null with a client default of 0.7 sends 0.7, and if both are null, none
        // is sent.
        val options = request.parameters
        (options.temperature ?: temperature)?.let(builder::temperature)
        (options.maxOutputTokens ?: maxOutputTokens)?.let { builder.maxOutputTokens(it.toLong()) }
        // topP has no client-level default, so only the request value is used.
        options.topP?.let(builder::topP)
        if (options.stopSequences.isNotEmpty()) {
            // The Responses API has no stop parameter, so stop sequences are only logged.
            LOGGER.debug("The Responses API has no stop sequences; {} ignored for {}", options.stopSequences, modelId)
        }

        (options.reasoningEffort ?: reasoningEffort)?.let { effort ->
            builder.reasoning(
                Reasoning.builder().effort(com.openai.models.ReasoningEffort.of(OpenAiReasoning.effort(effort))).build(),
            )
        }

        return builder.build()
    }

    /**
     * The tool's own schema map is added after the defaults, so its keys win. A schema without
     * properties still gets an empty properties object and the type object.
     */
    private fun function(spec: ToolSpec, deferred: Boolean): FunctionTool {
        val schema = FunctionTool.Parameters.builder().also { parameters ->
            // Defaults for type and properties, overridden by the tool's own schema.
            // Strict mode stays off.
            (mapOf("type" to "object", "properties" to emptyMap<String, Any?>()) +
                JsonSchemaElementUtils.toMap(spec.parameters)).forEach { (key, value) ->
                parameters.putAdditionalProperty(key, JsonValue.from(value))
            }
        }.build()

        // Deferred tools additionally carry deferLoading(true); regular tools leave it unset.
        return FunctionTool.builder()
            .name(spec.name)
            .description(spec.description)
            .parameters(schema)
            .strict(false)
            .also { if (deferred) it.deferLoading(true) }
            .build()
    }

    // -- rendering ---------------------------------------------------------------------------

    private fun toInput(message: Message): List<Map<*, *>> = when (message) {
        is UserMessage -> listOf(mapOf("role" to "user", "content" to userContent(message)))
        is AssistantMessage -> buildList {
            // Output items kept from earlier turns are replayed verbatim.
            (message.attributes[ITEMS] as? List<*>)?.forEach { entry -> (entry as? Map<*, *>)?.let(::add) }

            // Empty text is skipped so that a turn holding only tool calls does not replay an
            // empty assistant message.
            if (message.text.isNotEmpty()) {
                add(
                    mapOf(
                        "type" to "message",
                        "role" to "assistant",
                        "content" to listOf(mapOf("type" to "output_text", "text" to message.text)),
                    ),
                )
            }
            // Maps call id to namespace, as recorded by toResponse; a missing attribute means no
            // call gets a namespace.
            @Suppress("UNCHECKED_CAST")
            val namespaces = message.attributes[NAMESPACES] as? Map<Any?, Any?> ?: emptyMap<Any?, Any?>()
            // Replay order is: kept output items, then the text message, then one function_call
            // item per tool call.
            message.toolCalls.forEach { call ->
                add(
                    buildMap {
                        put("type", "function_call")
                        put("call_id", call.id)
                        put("name", call.name)
                        put("arguments", call.arguments)
                        // The namespace recorded for this call, if any.
                        namespaces[call.id]?.let { put("namespace", it) }
                    },
                )
            }
        }
        is ToolMessage -> listOf(
            mapOf(
                "type" to "function_call_output",
                "call_id" to message.callId,
                "output" to message.text,
            ),
        )
    }

    /**
     * A text part is added when there is text or when there is nothing else, so content is never
     * empty. For example, empty text with one image sends only the image, and empty text with no
     * documents or attachments sends one empty input_text.
     */
    private fun userContent(message: UserMessage): List<Map<String, Any?>> = buildList {
        if (message.text.isNotEmpty() || (message.attachments.isEmpty() && message.documents.isEmpty())) {
            add(text(message.text))
        }
        // Documents are rendered to text parts and placed before attachments, in list order.
        message.documents.forEach { add(text(DocumentRendering.render(it))) }
        message.attachments.forEach { add(attachment(it)) }
    }

    private fun text(value: String): Map<String, String> = mapOf("type" to "input_text", "text" to value)

    /**
     * Upload references are rejected with IllegalArgumentException; only base64 or URL attachments
     * can be sent. The branches are tried in order: image, PDF, inline text, then rejection.
     */
    private fun attachment(attachment: Attachment): Map<String, Any?> {
        require(attachment.ref == null) {
            "Attachment '${attachment.name ?: attachment.ref}' is an upload reference; the agent resolves uploads through its attachment store before calling a model. Pass a url or base64 attachment when calling a ModelClient directly."
        }
        val mimeType = DocumentTypes.resolve(attachment.mimeType, attachment.name)
        // Present only for base64 attachments. For example, image/png with base64 AAA gives
        // data:image/png;base64,AAA.
        val dataUrl = attachment.base64?.let { "data:$mimeType;base64,$it" }
        return when {
            // Images go as a data URL or their own URL.
            mimeType.startsWith("image/") -> mapOf("type" to "input_image", "image_url" to (dataUrl ?: attachment.url), "detail" to "auto")
            // PDFs go as file data or a file URL.
            mimeType == "application/pdf" -> if (dataUrl != null) {
                // A PDF without a name is sent with the filename document.pdf.
                mapOf("type" to "input_file", "filename" to (attachment.name ?: "document.pdf"), "file_data" to dataUrl)
            } else {
                // Without base64, a PDF is sent by its URL.
                mapOf("type" to "input_file", "file_url" to attachment.url)
            }
            // Text is decoded and placed inline under a document header.
            attachment.base64 != null && (mimeType.startsWith("text/") || mimeType == "application/json" || mimeType == "application/xml") -> text(
                DocumentRendering.header(attachment.name, mimeType) + "\n\n" +
                    String(Base64.getDecoder().decode(attachment.base64), Charsets.UTF_8).removePrefix("\uFEFF"),
            )
            else -> throw IllegalArgumentException(
                "The OpenAI Responses API is sent images, PDFs and inline text, got ${attachment.mimeType}. Use openAiApi = CHAT_COMPLETIONS for audio.",
            )
        }
    }

    // -- parsing -----------------------------------------------------------------------------

    private fun toResponse(response: JsonNode): ModelResponse {
        // A missing output array is treated as empty, which yields empty text, no calls and no
        // kept items.
        val output = response["output"]?.toList().orEmpty()

        // Output items other than messages and function calls are kept to be replayed verbatim.
        val passthrough = output.filterNot { it["type"]?.asText() in MAPPED }
        // Converted to plain maps, so they can sit in the message attributes and be added back
        // unchanged by toInput.
        val items = passthrough.map { MAPPER.convertValue(it, Map::class.java) }

        val calls = output.filter { it["type"]?.asText() == "function_call" }
        // Only textual namespaces are kept, keyed by call_id.
        val namespaces = calls
            .mapNotNull { call -> call["namespace"]?.takeIf { it.isTextual }?.let { call["call_id"].asText() to it.asText() } }
            .toMap()

        // Keys are written only when non-empty, so a plain text reply carries no provider
        // attributes.
        val attributes = buildMap<String, Any> {
            if (items.isNotEmpty()) put(ITEMS, items)
            if (namespaces.isNotEmpty()) put(NAMESPACES, namespaces)
        }

        // Text is the output_text parts of every message item joined with no separator, in output
        // order.
        val usage = response["usage"]
        val assistant = AssistantMessage(
            text = output
                .filter { it["type"]?.asText() == "message" }
                .flatMap { it["content"]?.toList().orEmpty() }
                .filter { it["type"]?.asText() == "output_text" }
                .joinToString("") { it["text"].asText() },
            toolCalls = calls.map { call ->
                ToolCall(
                    id = call["call_id"].asText(),
                    name = call["name"].asText(),
                    // Missing arguments become an empty object.
                    arguments = call["arguments"]?.asText() ?: "{}",
                )
            },
            attributes = attributes,
        )

        return ModelResponse(
            message = assistant,
            usage = if (usage == null || usage.isNull) {
                TokenUsage.ZERO
            } else {
                TokenUsage(
                    inputTokens = usage["input_tokens"]?.asInt() ?: 0,
                    outputTokens = usage["output_tokens"]?.asInt() ?: 0,
                    cachedInputTokens = usage["input_tokens_details"]?.get("cached_tokens")?.asInt() ?: 0,
                    cacheWriteTokens = usage["input_tokens_details"]?.get("cache_write_tokens")?.asInt() ?: 0,
                    reasoningTokens = usage["output_tokens_details"]?.get("reasoning_tokens")?.asInt() ?: 0,
                )
            },
            finishReason = when {
                // Incomplete status is checked before tool calls. A truncated response that still
                // contains a function call therefore finishes as LENGTH, not TOOL_CALLS.
                response["status"]?.asText() == "incomplete" -> when (response["incomplete_details"]?.get("reason")?.asText()) {
                    "max_output_tokens" -> FinishReason.LENGTH
                    "content_filter" -> FinishReason.CONTENT_FILTER
                    else -> FinishReason.OTHER
                }
                // Any function call in a complete response makes the finish reason TOOL_CALLS,
                // even if text was also produced.
                calls.isNotEmpty() -> FinishReason.TOOL_CALLS
                else -> FinishReason.STOP
            },
            modelId = response["model"]?.asText(),
        )
    }

    /**
     * Uses the SDK's own mapper, so SDK objects serialize with the API's field names.
     */
    private fun tree(value: Any): JsonNode = MAPPER.valueToTree(value)

    /**
     * The attribute keys are public, so code holding an AssistantMessage can find the values this
     * client stores.
     */
    public companion object {
        /** Prefix of the provider-specific attributes this client writes. */
        public const val PREFIX: String = "openai.responses."

        /** Key under which replayable output items are kept on an [AssistantMessage]. */
        public const val ITEMS: String = PREFIX + "items"

        /** Key under which deferred-tool namespaces are kept on an [AssistantMessage]. */
        public const val NAMESPACES: String = PREFIX + "namespaces"

        // The SDK's mapper is used both to build input items and to read responses, keeping both
        // directions consistent with SDK types.
        private val MAPPER: JsonMapper = jsonMapper()
        private val LOGGER = LoggerFactory.getLogger(OpenAiResponsesModelClient::class.java)

        /** The output item types mapped to text and tool calls; everything else passes through verbatim. */
        private val MAPPED = setOf("message", "function_call")

        // Builds an OkHttp-based SDK client. Base URL, timeout and retries are set only when the
        // options supply them, otherwise the SDK defaults apply.
        public fun create(
            model: String,
            key: String,
            options: ModelOptions,
        ): OpenAiResponsesModelClient {
            val client = OpenAIOkHttpClient.builder()
                .apiKey(key)
                .apply {
                    options.baseUrl?.let { baseUrl(it) }
                    options.timeout?.let { timeout(it) }
                    options.maxRetries?.let { maxRetries(it) }
                }
                .build()
            // The option defaults become the client-level fallbacks that per-request parameters
            // can override in params.
            return OpenAiResponsesModelClient(
                client = client,
                modelId = model,
                reasoningEffort = options.reasoningEffort,
                streaming = options.streaming,
                temperature = options.temperature,
                maxOutputTokens = options.maxOutputTokens,
            )
        }
    }
}
