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
 * How a client delivers a PDF: inline as a base64 block, as a URL block, or both.
 * This is queried separately from [UrlSupport].
 */
internal enum class PdfSupport(val inline: Boolean, val url: Boolean) {
    /** Accepted as an inline base64 PDF and as a URL. */
    INLINE_AND_URL(inline = true, url = true),

    /** Accepted only as an inline base64 PDF; no URL PDFs (e.g. OpenAI chat-completions). */
    INLINE_ONLY(inline = true, url = false),

    /** No PDF input at all (e.g. CLI transport). */
    NONE(inline = false, url = false),

    /**
     * Nothing is known about the model (a custom [com.altatix.aiagent.model.ModelClient]),
     * so PDFs are assumed to be accepted as inline or URL blocks rather than refused up front.
     */
    UNKNOWN(inline = true, url = true),
    /**
     * The semicolon ends the entry list; Kotlin requires it before the companion object.
     */
    ;

    companion object {
        /**
         * Best-effort PDF delivery for a [com.altatix.aiagent.model.ModelClient]; see the
         * per-provider mapping in [ofModel]. [ObservedModelClient]s unwrap and [FallbackModelClient]s
         * get the weakest of their clients.
         */
        fun of(client: ModelClient): PdfSupport = when (client) {
            is CliModelClient -> NONE
            is ObservedModelClient -> of(client.delegate)
            is FallbackModelClient -> weakest(of(client.primary), of(client.fallback))
            is LangChain4jModelClient ->
                weakest(
                    *listOfNotNull(client.chatModel, client.streamingChatModel)
                        .map { ofModel(it) }
                        .toTypedArray(),
                )

            else -> UNKNOWN
        }

        /**
         * Takes Any so chat and streaming model classes share one mapping; an unrecognized class
         * yields UNKNOWN.
         */
        private fun ofModel(model: Any): PdfSupport = when {
            // OpenAI chat completions: inline PDFs only.
            model is OpenAiChatModel || model is OpenAiStreamingChatModel -> INLINE_ONLY
            // OpenAI Responses API: inline and by URL.
            model is OpenAiResponsesChatModel || model is OpenAiResponsesStreamingChatModel ->
                INLINE_AND_URL
            // Anthropic + Gemini: inline and by URL.
            model is AnthropicChatModel || model is AnthropicStreamingChatModel -> INLINE_AND_URL
            model is GoogleAiGeminiChatModel || model is GoogleAiGeminiStreamingChatModel -> INLINE_AND_URL
            else -> UNKNOWN
        }

        // Any NONE collapses to NONE; else any INLINE_ONLY collapses to INLINE_ONLY;
        // a non-empty set of only INLINE_AND_URL stays INLINE_AND_URL; anything else is UNKNOWN.
        private fun weakest(vararg supports: PdfSupport): PdfSupport = when {
            // Order matters: NONE is checked first, so NONE mixed with INLINE_ONLY gives NONE.
            supports.any { it == NONE } -> NONE
            // Example: a fallback pairing OpenAiChatModel with AnthropicChatModel gives
            // weakest(INLINE_ONLY, INLINE_AND_URL) = INLINE_ONLY.
            supports.any { it == INLINE_ONLY } -> INLINE_ONLY
            // all{} is true for an empty array, so without isNotEmpty() a LangChain4j client with
            // neither model set would report INLINE_AND_URL instead of UNKNOWN. UNKNOWN mixed with
            // INLINE_AND_URL also lands on UNKNOWN, whose flags are the same.
            supports.isNotEmpty() && supports.all { it == INLINE_AND_URL } -> INLINE_AND_URL
            else -> UNKNOWN
        }
    }
}
