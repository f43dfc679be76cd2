package com.altatix.aiagent.internal.provider

import com.altatix.aiagent.internal.model.LangChain4jModelClient
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelOptions
import com.altatix.aiagent.model.ModelProvider
import com.altatix.aiagent.model.ReasoningEffort
import dev.langchain4j.model.anthropic.AnthropicChatModel
import dev.langchain4j.model.anthropic.AnthropicStreamingChatModel

/**
 * [ModelProvider] for Anthropic Claude models, backed by LangChain4j's Anthropic client.
 *
 * The API key is read from [ModelOptions.apiKey], falling back to the `ANTHROPIC_API_KEY`
 * environment variable. The thinking wiring depends on the model's generation (see
 * [AnthropicReasoning]).
 */
class AnthropicModelProvider : ModelProvider {
    override val name: String = "anthropic"

    override fun create(
        model: String,
        options: ModelOptions,
    ): ModelClient = client(model, options, options.reasoningEffort)

    /**
     * Builds the client for a given [effort]. Factored out so an `Adaptive` mapping can rebuild it
     * with a different effort.
     */
    private fun client(
        model: String,
        options: ModelOptions,
        effort: ReasoningEffort?,
    ): LangChain4jModelClient {
        // Throws IllegalStateException when neither the options nor ANTHROPIC_API_KEY give a
        // non-blank key. Each Adaptive rebuild resolves the key again.
        val apiKey = apiKey(name, options, listOf("ANTHROPIC_API_KEY"))
        // Falls back to a default when the options set no max output tokens.
        val maxTokens = options.maxOutputTokens ?: DEFAULT_MAX_OUTPUT_TOKENS
        // Any model not recognised as a budget-token model counts as adaptive, including unknown
        // names.
        val adaptive = !AnthropicReasoning.usesBudgetTokens(model)

        // For adaptive models the effort is sent as output_config on every call of the client.
        val effortConfig =
            if (effort != null && adaptive) {
                // NONE still sends effort "low" here. Thinking itself stays off because the
                // thinking flag below excludes NONE.
                mapOf("output_config" to mapOf("effort" to AnthropicReasoning.effort(effort)))
            } else {
                null
            }

        // Adaptive thinking with summarized display, for any effort but NONE.
        val thinking = adaptive && effort != null && effort != ReasoningEffort.NONE

        val chat =
            AnthropicChatModel.builder()
                .apiKey(apiKey)
                .modelName(model)
                .maxTokens(maxTokens)
                .apply {
                    options.baseUrl?.let { baseUrl(it) }
                    options.temperature?.let { temperature(it) }
                    options.timeout?.let { timeout(it) }
                    options.maxRetries?.let { maxRetries(it) }
                    effortConfig?.let { customParameters(it) }
                    if (thinking) {
                        thinkingType(AnthropicReasoning.ADAPTIVE)
                        thinkingDisplay(AnthropicReasoning.SUMMARIZED)
                        returnThinking(true)
                    }
                }.build()

        val streaming =
            if (!options.streaming) {
                null
            } else {
                AnthropicStreamingChatModel.builder()
                    .apiKey(apiKey)
                    .modelName(model)
                    .maxTokens(maxTokens)
                    .apply {
                        options.baseUrl?.let { baseUrl(it) }
                        options.temperature?.let { temperature(it) }
                        options.timeout?.let { timeout(it) }
                        effortConfig?.let { customParameters(it) }
                        if (thinking) {
                            thinkingType(AnthropicReasoning.ADAPTIVE)
                            thinkingDisplay(AnthropicReasoning.SUMMARIZED)
                            returnThinking(true)
                        }
                    }.build()
            }

        val reasoning =
            if (adaptive) {
                // A rebuild reuses the same model and options, so only the effort changes. The
                // output_config effort is fixed for each built client.
                AnthropicReasoning.Adaptive { client(model, options, it) }
            } else {
                // Budget gets the resolved max tokens. Requests without their own limit then size
                // the thinking budget against the same value the client sends.
                AnthropicReasoning.Budget(maxTokens)
            }

        return LangChain4jModelClient(
            chatModel = chat,
            streamingChatModel = streaming,
            modelId = model,
            reasoning = reasoning,
            reasoningEffort = effort,
        )
    }

    companion object {
        /** Used when the options do not set max output tokens. */
        const val DEFAULT_MAX_OUTPUT_TOKENS = 8192
    }
}
