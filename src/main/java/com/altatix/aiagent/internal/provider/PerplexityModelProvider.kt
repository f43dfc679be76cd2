/*
 * Builds a Perplexity model client by pointing LangChain4j's OpenAI chat models at Perplexity's
 * endpoint. It resolves the API key through apiKey with two environment variable names and uses
 * either the configured base URL or the default one. It always builds a blocking chat model and
 * builds a streaming model only when options.streaming is set. Both models are wrapped in a
 * LangChain4jModelClient together with the model name and reasoning effort.
 */
package com.altatix.aiagent.internal.provider

import com.altatix.aiagent.internal.model.LangChain4jModelClient
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelOptions
import com.altatix.aiagent.model.ModelProvider
import dev.langchain4j.model.openai.OpenAiChatModel
import dev.langchain4j.model.openai.OpenAiStreamingChatModel

/**
 * Perplexity via its OpenAI-compatible Chat Completions API.
 */
internal class PerplexityModelProvider : ModelProvider {
    override val name: String = "perplexity"

    override fun create(model: String, options: ModelOptions): ModelClient {
        val apiKey = apiKey(name, options, listOf("PERPLEXITY_API_KEY", "PPLX_API_KEY"))
        // A configured baseUrl replaces the Perplexity default entirely, so a proxy or test server
        // can be targeted.
        val baseUrl = options.baseUrl ?: BASE_URL
        val chat =
            OpenAiChatModel.builder()
                .apiKey(apiKey)
                .baseUrl(baseUrl)
                .modelName(model)
                .apply {
                    // Each tuning option is applied only when non-null, so unset options keep the
                    // builder's own defaults.
                    options.temperature?.let { temperature(it) }
                    options.maxOutputTokens?.let { maxTokens(it) }
                    options.timeout?.let { timeout(it) }
                    options.maxRetries?.let { maxRetries(it) }
                }
                .build()
        val streaming =
            if (options.streaming) {
                // The streaming builder gets the same key, URL, model and tuning options as the
                // blocking one, except for maxRetries.
                OpenAiStreamingChatModel.builder()
                    .apiKey(apiKey)
                    .baseUrl(baseUrl)
                    .modelName(model)
                    .apply {
                        options.temperature?.let { temperature(it) }
                        options.maxOutputTokens?.let { maxTokens(it) }
                        options.timeout?.let { timeout(it) }
                    }
                    .build()
            } else {
                // A null streaming model is handed to the client when streaming is off.
                null
            }
        return LangChain4jModelClient(chat, streaming, model, reasoningEffort = options.reasoningEffort)
    }

    private companion object {
        const val BASE_URL = "https://api.perplexity.ai"
    }
}
