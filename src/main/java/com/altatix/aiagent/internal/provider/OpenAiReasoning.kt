/*
 * Turns a ReasoningEffort into OpenAI chat request parameters that carry only the reasoning_effort
 * string; OpenAiModelProvider gives this object to LangChain4jModelClient as its reasoning
 * mapping.
 */
package com.altatix.aiagent.internal.provider

import com.altatix.aiagent.internal.model.ReasoningMapping
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ReasoningEffort
import dev.langchain4j.model.openai.OpenAiChatRequestParameters

/**
 * Maps the provider-neutral [ReasoningEffort] onto OpenAI's `reasoning_effort`, a single
 * request parameter.
 */
internal object OpenAiReasoning : ReasoningMapping {
    /**
     * The request argument is not read, so every call builds parameters with only the effort set.
     */
    override fun parameters(
        effort: ReasoningEffort,
        request: ModelRequest,
    ): OpenAiChatRequestParameters =
        OpenAiChatRequestParameters
            .builder()
            .reasoningEffort(effort(effort))
            .build()

    fun effort(effort: ReasoningEffort): String =
        when (effort) {
            ReasoningEffort.NONE -> "none"
            ReasoningEffort.LOW -> "low"
            ReasoningEffort.MEDIUM -> "medium"
            ReasoningEffort.HIGH -> "high"
            // MAX is sent as "xhigh" rather than "max".
            ReasoningEffort.MAX -> "xhigh"
        }
}
