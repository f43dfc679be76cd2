package com.altatix.aiagent.internal.provider

import com.altatix.aiagent.internal.model.LangChain4jModelClient
import com.altatix.aiagent.internal.model.OpenAiResponsesModelClient
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelOptions
import com.altatix.aiagent.model.ModelProvider
import com.altatix.aiagent.model.OpenAiApi
import dev.langchain4j.model.openai.OpenAiChatModel
import dev.langchain4j.model.openai.OpenAiStreamingChatModel

/**
 * Built-in provider for OpenAI, backed by LangChain4j's OpenAI chat models.
 *
 * Given a [ModelOptions.reasoningEffort], it maps to OpenAI's `reasoning_effort`. The API
 * key is looked up under the `OPENAI_API_KEY` name.
 *
 * [ModelOptions.openAiApi] selects between the Chat Completions models and the Responses
 * API, which is served by [OpenAiResponsesModelClient].
 *
 * @see OpenAiReasoning for the reasoning-to-parameters mapping
 */
internal class OpenAiModelProvider : ModelProvider {
    override val name: String = "openai"

    override fun create(
        model: String,
        options: ModelOptions,
    ): ModelClient {
        // The key is resolved before the branch, so both the Responses client and the Chat
        // Completions models use the same lookup.
        val key = apiKey(name, options, listOf("OPENAI_API_KEY"))

        // Responses API requests go to the dedicated client instead of the Chat Completions models below.
        if (options.openAiApi == OpenAiApi.RESPONSES) {
            // This returns early, so none of the builder settings below apply on the Responses
            // path.
            return OpenAiResponsesModelClient.create(model, key, options)
        }

        val chatBuilder =
            OpenAiChatModel.builder()
                .apiKey(key)
                .modelName(model)

        options.baseUrl?.let { chatBuilder.baseUrl(it) }
        options.temperature?.let { chatBuilder.temperature(it) }
        // The neutral output-token cap is sent as max completion tokens.
        options.maxOutputTokens?.let { chatBuilder.maxCompletionTokens(it) }
        options.timeout?.let { chatBuilder.timeout(it) }
        options.maxRetries?.let { chatBuilder.maxRetries(it) }
        val chat = chatBuilder.build()

        // The streaming model exists only when streaming is enabled.
        val streaming =
            if (options.streaming) {
                val builder =
                    OpenAiStreamingChatModel.builder()
                        .apiKey(key)
                        .modelName(model)
                options.baseUrl?.let { builder.baseUrl(it) }
                options.temperature?.let { builder.temperature(it) }
                options.maxOutputTokens?.let { builder.maxCompletionTokens(it) }
                options.timeout?.let { builder.timeout(it) }
                builder.build()
            } else {
                null
            }

        // Reasoning effort is not set on either builder; OpenAiReasoning turns it into per-request
        // parameters, so changing effort needs no rebuild.
        return LangChain4jModelClient(
            chatModel = chat,
            streamingChatModel = streaming,
            modelId = model,
            reasoningEffort = options.reasoningEffort,
            reasoning = OpenAiReasoning,
        )
    }
}
