package com.altatix.aiagent.internal.provider

import com.altatix.aiagent.internal.model.LangChain4jModelClient
import com.altatix.aiagent.internal.model.ReasoningMapping
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelOptions
import com.altatix.aiagent.model.ModelProvider
import com.altatix.aiagent.model.ReasoningEffort
import dev.langchain4j.model.googleai.GoogleAiGeminiChatModel
import dev.langchain4j.model.googleai.GoogleAiGeminiStreamingChatModel

/**
 * Built-in provider for Google Gemini (Google AI Studio), backed by LangChain4j's
 * Google AI Gemini chat models.
 *
 * Given a [ModelOptions.reasoningEffort], it translates to Gemini thinking settings on both
 * the streaming and non-streaming clients, targeting the matching
 * [dev.langchain4j.model.googleai.GeminiThinkingConfig.GeminiThinkingLevel] for Gemini
 * 3+ models (e.g. `gemini-3.1-pro`) or a `thinkingBudget` for older models.
 *
 * The API key is looked up under the `GEMINI_API_KEY` and `GOOGLE_API_KEY` names.
 *
 * @see GeminiReasoning for the level/budget mapping
 */
internal class GeminiModelProvider : ModelProvider {
    override val name: String = "gemini"

    /**
     * The provider-level reasoning effort is only the starting point; later changes go through the
     * rebuild mapping below.
     */
    override fun create(
        model: String,
        options: ModelOptions,
    ): ModelClient = client(model, options, options.reasoningEffort)

    private fun client(
        model: String,
        options: ModelOptions,
        effort: ReasoningEffort?,
    ): LangChain4jModelClient {
        val key =
            apiKey(
                name,
                options,
                listOf("GEMINI_API_KEY", "GOOGLE_API_KEY"),
            )
        // A null effort leaves thinking unset on both builders, so no thinking config is sent at
        // all.
        val thinking = effort?.let { GeminiReasoning.thinkingConfig(model, it) }
        // Thoughts are requested only when some reasoning is asked for; a null effort and NONE
        // both leave this false.
        val returnThinking = effort != null && effort != ReasoningEffort.NONE

        val chatBuilder =
            GoogleAiGeminiChatModel.builder()
                .apiKey(key)
                .modelName(model)

        options.baseUrl?.let { chatBuilder.baseUrl(it) }
        options.temperature?.let { chatBuilder.temperature(it) }
        options.maxOutputTokens?.let { chatBuilder.maxOutputTokens(it) }
        options.timeout?.let { chatBuilder.timeout(it) }
        options.maxRetries?.let { chatBuilder.maxRetries(it) }
        if (thinking != null) {
            chatBuilder.thinkingConfig(thinking)
        }
        if (returnThinking) {
            chatBuilder.returnThinking(true)
        }
        val chat = chatBuilder.build()

        // The streaming model exists only when streaming is enabled; otherwise the client gets
        // null.
        val streaming =
            if (options.streaming) {
                val builder =
                    GoogleAiGeminiStreamingChatModel.builder()
                        .apiKey(key)
                        .modelName(model)
                options.baseUrl?.let { builder.baseUrl(it) }
                options.temperature?.let { builder.temperature(it) }
                options.maxOutputTokens?.let { builder.maxOutputTokens(it) }
                options.timeout?.let { builder.timeout(it) }
                // The same thinking config instance goes to both builders, so streaming and
                // non-streaming calls reason alike.
                if (thinking != null) {
                    builder.thinkingConfig(thinking)
                }
                if (returnThinking) {
                    builder.returnThinking(true)
                }
                builder.build()
            } else {
                null
            }

        // Gemini's thinking settings live on the model, so a new effort rebuilds the client.
        val reasoning =
            object : ReasoningMapping {
                // This recurses with the same model and options, so the API key is looked up again
                // and both models are rebuilt; the passed effort replaces options.reasoningEffort.
                override fun rebuild(effort: ReasoningEffort): LangChain4jModelClient = client(model, options, effort)
            }

        return LangChain4jModelClient(
            chatModel = chat,
            streamingChatModel = streaming,
            modelId = model,
            reasoningEffort = effort,
            reasoning = reasoning,
        )
    }
}
