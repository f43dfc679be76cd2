package com.altatix.aiagent.internal.model

import com.altatix.aiagent.internal.provider.cli.CliModelClient
import com.altatix.aiagent.internal.runtime.ObservedModelClient
import com.altatix.aiagent.model.ModelClient
import dev.langchain4j.model.anthropic.AnthropicChatModel
import dev.langchain4j.model.anthropic.AnthropicStreamingChatModel
import dev.langchain4j.model.googleai.GoogleAiGeminiChatModel
import dev.langchain4j.model.googleai.GoogleAiGeminiStreamingChatModel
import dev.langchain4j.model.openai.OpenAiChatModel
import dev.langchain4j.model.openai.OpenAiResponsesChatModel
import dev.langchain4j.model.openai.OpenAiResponsesStreamingChatModel
import dev.langchain4j.model.openai.OpenAiStreamingChatModel

/**
 * Per-media-kind: which content kinds a client can deliver by URL.
 *
 * Inline-vs-URL PDF delivery gets its own query — [PdfSupport].
 *
 * Best-effort mapping over the unsealed [ModelClient]:
 *  - [LangChain4jModelClient] unwraps to its `ChatModel` / `StreamingChatModel`;
 *  - [FallbackModelClient] gets the intersection of its clients;
 *  - [CliModelClient] advertises nothing by URL;
 *  - any other client gets UNKNOWN (image and PDF by URL, no audio).
 */
internal data class UrlSupport(val image: Boolean, val pdf: Boolean, val audio: Boolean) {

    /** Both `this` and [other] accept the URL form. Per-media-kind: a media kind is usable by
     * URL only if *all* clients can take it. */
    fun and(other: UrlSupport): UrlSupport = UrlSupport(
        image = image && other.image,
        pdf = pdf && other.pdf,
        audio = audio && other.audio,
    )

    companion object {
        // and() with NONE always yields NONE, so a CLI client anywhere in a fallback chain turns
        // off every URL kind.
        private val NONE = UrlSupport(image = false, pdf = false, audio = false)
        // Used for a ModelClient of unrecognized type; this differs from ofModel's last branch,
        // which allows only PDF for an unrecognized LangChain4j model class.
        private val UNKNOWN = UrlSupport(image = true, pdf = true, audio = false)

        // Example: a fallback of OpenAiChatModel (image) and AnthropicChatModel (image, pdf) gives
        // image=true, pdf=false, audio=false. Wrappers and nested fallbacks recurse down to the
        // leaf clients.
        fun of(client: ModelClient): UrlSupport = when (client) {
            // The CLI transport never takes a URL.
            is CliModelClient -> NONE
            // Observation wrapper: delegate.
            is ObservedModelClient -> of(client.delegate)
            // Fallback runs no wider than the weaker of the two.
            is FallbackModelClient -> of(client.primary).and(of(client.fallback))
            is LangChain4jModelClient -> listOfNotNull(client.chatModel, client.streamingChatModel)
                .map { ofModel(it) }
                .reduce { acc, url -> acc.and(url) }
            else -> UNKNOWN
        }

        // No branch here or in of() sets audio to true, so audio by URL is always false.
        private fun ofModel(model: Any): UrlSupport = when {
            // Anthropic: image and PDF by URL, no audio.
            model is AnthropicChatModel || model is AnthropicStreamingChatModel -> UrlSupport(true, true, false)
            // OpenAI Responses API: image and PDF by URL, no audio.
            model is OpenAiResponsesChatModel || model is OpenAiResponsesStreamingChatModel -> UrlSupport(true, true, false)
            // OpenAI chat completions: image by URL; documents must be inline.
            model is OpenAiChatModel || model is OpenAiStreamingChatModel -> UrlSupport(true, false, false)
            // Gemini: no media by URL.
            model is GoogleAiGeminiChatModel || model is GoogleAiGeminiStreamingChatModel -> NONE
            // Unknown model class: only PDF by URL.
            else -> UrlSupport(image = false, pdf = true, audio = false)
        }
    }
}
