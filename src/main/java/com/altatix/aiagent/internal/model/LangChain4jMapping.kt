/*
 * Converts this library's model requests and messages into langchain4j chat requests, and converts
 * langchain4j chat responses back into the library's ModelResponse. On the way out, toChatRequest
 * builds the message list with toChatMessage. That method turns user attachments into content
 * parts through toContent, and toToolSpecification copies each tool. On the way back,
 * toModelResponse rebuilds the assistant message and tool calls, and derives a finish reason. It
 * normalizes provider-specific token counts through toTokenUsage. The object holds no state, so
 * its functions can be called in any order.
 */
package com.altatix.aiagent.internal.model

import com.altatix.aiagent.document.DocumentTypes
import com.altatix.aiagent.internal.document.DocumentRendering
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.Attachment
import com.altatix.aiagent.message.Message
import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.message.ToolCall
import com.altatix.aiagent.message.ToolMessage
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ToolChoice
import com.altatix.aiagent.tool.ToolSpec
import com.altatix.aiagent.tool.ToolStatus

import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.audio.Audio
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.AudioContent
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.Content
import dev.langchain4j.data.message.ImageContent
import dev.langchain4j.data.message.PdfFileContent
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.model.anthropic.AnthropicTokenUsage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.ChatRequestParameters
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.googleai.GoogleAiGeminiTokenUsage
import dev.langchain4j.model.openai.OpenAiTokenUsage
import dev.langchain4j.model.output.FinishReason

import java.util.Base64

/**
 * Bidirectional mapping between this library's model layer and langchain4j.
 */
internal object LangChain4jMapping {
    /**
     * supportsToolChoiceNone lets callers whose provider cannot take a NONE tool choice leave that
     * setting off. providerParameters, when given, are attached to the builder before the
     * individual sampling settings below.
     */
    fun toChatRequest(
        request: ModelRequest,
        supportsToolChoiceNone: Boolean = true,
        providerParameters: ChatRequestParameters? = null,
    ): ChatRequest {
        val messages = buildList {
            // A null or blank system prompt adds no SystemMessage; otherwise it goes first, ahead
            // of every conversation message.
            request.system?.takeIf { it.isNotBlank() }?.let { add(SystemMessage.from(it)) }
            request.messages.forEach { add(toChatMessage(it)) }
        }
        val builder = ChatRequest.builder().messages(messages)
        providerParameters?.let { builder.parameters(it) }

        // The tool choice is only applied when tools are present, so with an empty tool list
        // request.toolChoice has no effect. AUTO sets nothing and leaves the provider default.
        if (request.tools.isNotEmpty()) {
            builder.toolSpecifications(request.tools.map { toToolSpecification(it) })
            when (request.toolChoice) {
                ToolChoice.AUTO -> Unit
                ToolChoice.REQUIRED -> builder.toolChoice(dev.langchain4j.model.chat.request.ToolChoice.REQUIRED)
                // When supportsToolChoiceNone is false, no choice is set for NONE, so the request
                // still carries the tool specifications with the provider's default choice.
                ToolChoice.NONE ->
                    if (supportsToolChoiceNone) {
                        builder.toolChoice(dev.langchain4j.model.chat.request.ToolChoice.NONE)
                    }
            }
        }

        // Each setting is copied only when it is non-null, and stop sequences only when the list
        // is non-empty. Anything unset stays at the builder's default.
        val params = request.parameters
        params.temperature?.let { builder.temperature(it) }
        params.maxOutputTokens?.let { builder.maxOutputTokens(it) }
        params.topP?.let { builder.topP(it) }
        if (params.stopSequences.isNotEmpty()) builder.stopSequences(params.stopSequences)
        return builder.build()
    }

    fun toChatMessage(message: Message): ChatMessage =
        when (message) {
            is UserMessage ->
                dev.langchain4j.data.message.UserMessage.from(
                    buildList {
                        // The text part is kept when it is non-empty or when there is nothing else
                        // to send, so a message never ends up with zero parts. Example: text ""
                        // plus one image gives just the image, while text "" with no attachments
                        // or documents gives one empty TextContent. Parts are always ordered text,
                        // then rendered documents, then attachments.
                        if (message.text.isNotEmpty() || (message.attachments.isEmpty() && message.documents.isEmpty())) {
                            add(TextContent.from(message.text))
                        }
                        message.documents.forEach { add(TextContent.from(DocumentRendering.render(it))) }
                        message.attachments.forEach { add(toContent(it)) }
                    },
                )
            is AssistantMessage ->
                AiMessage.builder()
                    .text(message.text.ifEmpty { null })
                    .thinking(message.thinking)
                    .toolExecutionRequests(
                        message.toolCalls.map {
                            // Each tool call maps one to one, keeping its id, name and raw
                            // argument string.
                            ToolExecutionRequest.builder()
                                .id(it.id)
                                .name(it.name)
                                .arguments(it.arguments)
                                .build()
                        },
                    )
                    // `openai.responses.*` entries are not passed on to langchain4j, so drop them here.
                    .attributes(message.attributes.filterKeys { !it.startsWith(OpenAiResponsesModelClient.PREFIX) })
                    .build()
            is ToolMessage ->
                ToolExecutionResultMessage.builder()
                    .id(message.callId)
                    .toolName(message.toolName)
                    .text(message.text)
                    .isError(if (message.status == ToolStatus.FAILED) true else null)
                    .build()
        }

    fun toContent(attachment: Attachment): Content {
        // The kind is resolved from the MIME type together with the file name, and every branch
        // below tests the kind rather than the raw mimeType.
        val kind = DocumentTypes.resolve(attachment.mimeType, attachment.name)
        // An upload ref carries no bytes; the agent resolves it through its attachment store
        // before calling a model, so a ModelClient cannot use it.
        if (attachment.ref != null) {
            throw IllegalArgumentException(
                "Attachment '${attachment.name ?: attachment.ref}' is an upload reference; the agent " +
                    "resolves uploads through its attachment store before calling a model. Pass a url or " +
                    "base64 attachment when calling a ModelClient directly.",
            )
        }
        return when {
            // For PDFs, inline base64 wins when present; otherwise the URL is used.
            kind == "application/pdf" -> {
                attachment.base64?.let { PdfFileContent.from(it, "application/pdf") }
                    ?: PdfFileContent.from(attachment.url)
            }
            // Text-like kinds are inlined only when base64 data is present. A text, JSON or XML
            // attachment with only a URL is neither image nor audio, so it reaches the final else
            // branch and throws.
            attachment.base64 != null &&
                (
                    kind.startsWith("text/") || kind == "application/json" ||
                        kind == "application/xml"
                ) -> {
                val header = DocumentRendering.header(attachment.name, kind)
                val decoded = Base64.getDecoder().decode(attachment.base64)
                // The bytes are read as UTF-8 and a leading byte order mark is stripped, so the
                // text follows the header directly.
                val text = decoded.toString(Charsets.UTF_8).removePrefix("\uFEFF")
                TextContent.from("$header\n\n$text")
            }
            // The resolved kind is sent as the MIME type, so an alias such as image/jpg, or a type
            // with parameters, reaches the provider in its canonical form.
            kind.startsWith("image/") ->
                attachment.base64?.let { ImageContent.from(it, kind) }
                    ?: ImageContent.from(attachment.url)
            // Audio takes base64 data when present, otherwise the URL, tagged with the resolved
            // kind as its MIME type.
            kind.startsWith("audio/") ->
                AudioContent.from(
                    Audio.builder()
                        .mimeType(kind)
                        .also { builder ->
                            if (attachment.base64 != null) {
                                builder.base64Data(attachment.base64)
                            } else {
                                builder.url(attachment.url)
                            }
                        }
                        .build(),
                )
            else ->
                throw IllegalArgumentException(
                    "A model can be sent images, audio, PDFs and inline text, got ${attachment.mimeType}. " +
                        "Other documents are extracted by the agent when the turn starts.",
                )
        }
    }

    /**
     * The name, description and parameter schema are copied unchanged.
     */
    fun toToolSpecification(spec: ToolSpec): ToolSpecification =
        ToolSpecification.builder()
            .name(spec.name)
            .description(spec.description)
            .parameters(spec.parameters)
            .build()

    fun toTokenUsage(usage: dev.langchain4j.model.output.TokenUsage): TokenUsage {
        // Missing input or output counts become 0, so the sums below never see null.
        val input = usage.inputTokenCount() ?: 0
        val output = usage.outputTokenCount() ?: 0
        // Provider-specific usage subclasses are matched first to pick up cache and reasoning
        // counts. Any other type keeps only input and output.
        return when (usage) {
            is OpenAiTokenUsage ->
                TokenUsage(
                    inputTokens = input,
                    outputTokens = output,
                    cachedInputTokens = usage.inputTokensDetails()?.cachedTokens() ?: 0,
                    cacheWriteTokens = usage.inputTokensDetails()?.cacheWriteTokens() ?: 0,
                    reasoningTokens = usage.outputTokensDetails()?.reasoningTokens() ?: 0,
                )
            is AnthropicTokenUsage -> {
                // The cache read and cache creation counts are added into inputTokens, so the
                // total covers the whole prompt. Example: input 100, cache read 900 and cache
                // write 50 give inputTokens 1050, cachedInputTokens 900 and cacheWriteTokens 50.
                val cacheRead = usage.cacheReadInputTokens() ?: 0
                val cacheWrite = usage.cacheCreationInputTokens() ?: 0
                TokenUsage(
                    inputTokens = input + cacheRead + cacheWrite,
                    outputTokens = output,
                    cachedInputTokens = cacheRead,
                    cacheWriteTokens = cacheWrite,
                )
            }
            is GoogleAiGeminiTokenUsage -> {
                val thoughts = usage.thoughtsTokenCount() ?: 0
                // Gemini counts thinking tokens apart from output, so they are added in and also
                // kept as reasoningTokens. Example: output 40, thoughts 60 gives
                // outputTokens 100.
                TokenUsage(
                    inputTokens = input,
                    outputTokens = output + thoughts,
                    cachedInputTokens = usage.cachedContentTokenCount() ?: 0,
                    reasoningTokens = thoughts,
                )
            }
            else ->
                TokenUsage(
                    inputTokens = input,
                    outputTokens = output,
                )
        }
    }

    fun toModelResponse(response: ChatResponse): ModelResponse {
        val ai = response.aiMessage()
        val toolCalls =
            ai.toolExecutionRequests().orEmpty().map {
                // A missing call id becomes an empty string, and missing arguments become "{}", so
                // later parsing always gets a JSON object.
                ToolCall(id = it.id().orEmpty(), name = it.name(), arguments = it.arguments() ?: "{}")
            }
        val assistant =
            AssistantMessage(
                text = ai.text().orEmpty(),
                toolCalls = toolCalls,
                thinking = ai.thinking(),
                attributes = ai.attributes().orEmpty(),
            )
        // A response without usage reports TokenUsage.ZERO instead of null.
        val usage = response.tokenUsage()?.let { toTokenUsage(it) } ?: TokenUsage.ZERO
        val finishReason =
            when (response.finishReason()) {
                // A STOP or missing finish reason becomes TOOL_CALLS whenever the message holds
                // tool execution requests. Example: STOP with two tool requests maps to
                // TOOL_CALLS, while STOP with none maps to STOP.
                FinishReason.STOP, null ->
                    if (ai.hasToolExecutionRequests()) {
                        com.altatix.aiagent.message.FinishReason.TOOL_CALLS
                    } else {
                        com.altatix.aiagent.message.FinishReason.STOP
                    }
                FinishReason.LENGTH -> com.altatix.aiagent.message.FinishReason.LENGTH
                FinishReason.TOOL_EXECUTION -> com.altatix.aiagent.message.FinishReason.TOOL_CALLS
                FinishReason.CONTENT_FILTER -> com.altatix.aiagent.message.FinishReason.CONTENT_FILTER
                FinishReason.OTHER -> com.altatix.aiagent.message.FinishReason.OTHER
            }
        return ModelResponse(
            message = assistant,
            usage = usage,
            finishReason = finishReason,
            modelId = response.modelName(),
        )
    }
}
