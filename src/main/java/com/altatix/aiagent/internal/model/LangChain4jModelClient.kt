package com.altatix.aiagent.internal.model

import com.altatix.aiagent.internal.attachment.PublicUrlFetcher
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ModelStreamListener
import com.altatix.aiagent.model.ReasoningEffort
import dev.langchain4j.data.message.PdfFileContent
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.exception.UnsupportedFeatureException
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.PartialResponse
import dev.langchain4j.model.chat.response.PartialResponseContext
import dev.langchain4j.model.chat.response.PartialThinking
import dev.langchain4j.model.chat.response.PartialThinkingContext
import dev.langchain4j.model.chat.response.PartialToolCall
import dev.langchain4j.model.chat.response.PartialToolCallContext
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import dev.langchain4j.model.chat.response.StreamingHandle
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Adapts a LangChain4j [ChatModel] and/or [StreamingChatModel] to [ModelClient].
 *
 * Both model types are wrapped to the same [ModelRequest]/[ModelResponse] contract, so the
 * agent loop is unchanged whichever you give it:
 *
 * - The [StreamingChatModel] is used when [generate] is given a [ModelStreamListener], or
 *   when no [ChatModel] is configured; it forwards answer deltas to the listener.
 * - Otherwise the blocking [ChatModel] is used and returns the complete answer at once.
 *
 * The blocking LangChain4j call is dispatched onto [dispatcher]. [modelId] is
 * just a label for traces/observability — the actual model/provider is whatever the
 * wrapped instance is configured with.
 *
 * @property supportsToolChoiceNone whether the provider accepts `tool_choice: none`.
 * @property reasoningEffort the default thinking level; per-run [ModelRequest.parameters] override it.
 * @property reasoning how to apply provider-specific [ReasoningEffort]. A requested effort
 *   without this mapping is ignored and traced.
 */
public class LangChain4jModelClient(
    internal val chatModel: ChatModel? = null,
    internal val streamingChatModel: StreamingChatModel? = null,
    /** Optional label for tracing/observability — the actual model is configured on the LangChain4j instance. */
    override val modelId: String? = null,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val supportsToolChoiceNone: Boolean = true,
    internal val reasoningEffort: ReasoningEffort? = null,
    private val reasoning: ReasoningMapping? = null,
    /** Downloads media that has to be inlined before it is sent to the provider. */
    private val mediaFetcher: PublicUrlFetcher = PublicUrlFetcher(),
) : ModelClient {
    /** One client per distinct [ReasoningEffort], built on demand. */
    private val variants = ConcurrentHashMap<ReasoningEffort, LangChain4jModelClient>()

    init {
        // At least one model is required, so some call path always exists.
        require(chatModel != null || streamingChatModel != null) {
            "Provide a ChatModel, a StreamingChatModel, or both"
        }
    }

    /** Whether the wrapped model fetches image URLs itself, so they need not be inlined. */
    private val keepImageUrls: Boolean =
        MediaUrls.providerFetchesImages(listOfNotNull(chatModel, streamingChatModel))

    override suspend fun generate(
        request: ModelRequest,
        stream: ModelStreamListener?,
    ): ModelResponse {
        // A per-request effort overrides the client default; when both are null, no reasoning is
        // applied.
        val requestedEffort = request.parameters.reasoningEffort ?: reasoningEffort
        if (requestedEffort != null && reasoning == null) {
            ReasoningLog.ignored(
                requestedEffort,
                modelId,
                "this LangChain4j model has no reasoning mapping; configure reasoning on the model itself",
            )
        }
        // Only an effort that differs from the configured default needs another instance; the
        // default effort runs on this client.
        if (requestedEffort != null && reasoning != null && requestedEffort != reasoningEffort) {
            // A different effort level selects a separately built model instance.
            val variant = variants.computeIfAbsent(requestedEffort) { effort ->
                reasoning.rebuild(effort) ?: this
            }
            // If rebuild returned null, this client was cached as the variant, so later calls skip
            // the rebuild and fall through here. The identity check keeps that from recursing.
            if (variant !== this) {
                return variant.generate(request, stream)
            }
        }
        val providerParameters =
            if (requestedEffort != null) {
                // Without a mapping the effort was already logged as ignored, and no provider
                // parameters are sent.
                reasoning?.parameters(requestedEffort, request)
            } else {
                null
            }
        // Inline image bytes ourselves only when we must; otherwise keep URLs for providers
        // that fetch them.
        val inlined = MediaUrls.inline(request, keepImageUrls, mediaFetcher)
        val langchainRequest =
            LangChain4jMapping.toChatRequest(
                inlined,
                supportsToolChoiceNone,
                providerParameters,
            )
        val response =
            try {
                // With a listener the streaming model is used when present; with a listener but no
                // streaming model, the blocking call runs and the listener receives no deltas.
                if (streamingChatModel != null && (stream != null || chatModel == null)) {
                    streamResponse(streamingChatModel, langchainRequest, stream)
                } else {
                    // runInterruptible lets coroutine cancellation interrupt the blocking thread.
                    // checkNotNull cannot fail, because reaching this branch means either the
                    // streaming model is absent, so init guarantees a chat model, or there is no
                    // listener and a chat model exists.
                    runInterruptible(dispatcher) { checkNotNull(chatModel).chat(langchainRequest) }
                }
            } catch (e: Exception) {
                // A provider without native PDF support rejects the request's PDF; turn that
                // into one actionable message.
                throw unsupportedPdf(langchainRequest, e) ?: e
            }
        return LangChain4jMapping.toModelResponse(response)
    }

    /**
     * Recognizes "this provider cannot read `application/pdf`" — either a PDF part in
     * the request that the model rejected, or a LangChain4j [UnsupportedFeatureException]
     * — and explains the fix. Returns null for unrelated errors.
     */
    private fun unsupportedPdf(
        request: ChatRequest,
        error: Exception,
    ): Exception? {
        val sentPdf =
            request.messages().any { msg ->
                msg is UserMessage && msg.contents().any { it is PdfFileContent }
            }
        val contentTypeRejection =
            error is UnsupportedFeatureException ||
                error.message.orEmpty().contains("content type", ignoreCase = true)
        // Both conditions are required; an UnsupportedFeatureException on a request without a PDF
        // is rethrown unchanged.
        if (!sentPdf || !contentTypeRejection) return null
        // A modelId of "m1" yields "The model 'm1' cannot…"; without a label the text reads "The
        // model cannot…".
        val which = modelId?.let { " '$it'" }.orEmpty()
        return IllegalStateException(
            "The model$which cannot read PDF files natively (${error.message}). " +
                "Use DocumentMode.STANDARD (or AUTO) so the agent sends the PDF's extracted text instead.",
            error,
        )
    }

    /** Bridges a callback-based LangChain4j stream into a suspending call tied to coroutine cancellation. */
    private suspend fun streamResponse(
        model: StreamingChatModel,
        request: ChatRequest,
        listener: ModelStreamListener?,
    ): ChatResponse =
        suspendCancellableCoroutine { cont ->
            val streamHandle = AtomicReference<StreamingHandle?>()
            // Release the LangChain4j stream when the calling coroutine is cancelled.
            cont.invokeOnCancellation { streamHandle.get()?.cancel() }
            /**
             * Registers the handle so the stream can be cancelled, and reports whether the stream
             * should keep running: false once cancelled or finished, after cancelling, so even a
             * callback that fires between the cancellation and the stream's acknowledgement
             * cannot resume the continuation a second time.
             */
            fun keep(handle: StreamingHandle?): Boolean {
                if (handle != null) {
                    // The newest handle is stored so cancellation can reach it; until some
                    // callback delivers one, cancellation has nothing to cancel.
                    streamHandle.set(handle)
                }
                if (cont.isActive) return true
                // Cancelling a handle that is already cancelled is skipped. A cancelled or
                // finished call then stops the provider stream at its next callback instead of
                // letting it run on.
                handle?.takeIf { !it.isCancelled }?.cancel()
                return false
            }
            model.chat(request, object : StreamingChatResponseHandler {
                // This overload carries no streaming handle, so it can only drop deltas after the
                // call ends; it cannot stop the stream.
                override fun onPartialResponse(partialResponse: String) {
                    // Plain-text overload: forwards deltas while the call is still active.
                    if (!cont.isActive) return
                    listener?.onTextDelta(partialResponse)
                }

                override fun onPartialResponse(
                    partialResponse: PartialResponse,
                    context: PartialResponseContext,
                ) {
                    if (keep(context.streamingHandle())) {
                        listener?.onTextDelta(partialResponse.text())
                    }
                }
                override fun onPartialThinking(
                    partialThinking: PartialThinking,
                    context: PartialThinkingContext,
                ) {
                    // Thinking deltas are not forwarded to the listener; the callback only
                    // registers the handle and stops the stream once the call is over.
                    keep(context.streamingHandle())
                }
                override fun onPartialToolCall(
                    partialToolCall: PartialToolCall,
                    context: PartialToolCallContext,
                ) {
                    // Tool-call deltas are not forwarded either; the final tool calls arrive in
                    // the complete response.
                    keep(context.streamingHandle())
                }

                override fun onCompleteResponse(completeResponse: ChatResponse) {
                    // Only the first terminal callback resumes; a completion arriving after
                    // cancellation or an error is dropped.
                    if (cont.isActive) cont.resume(completeResponse)
                }
                override fun onError(error: Throwable) {
                    // Errors after cancellation or completion are dropped for the same reason.
                    if (cont.isActive) cont.resumeWithException(error)
                }
            })
        }
}
