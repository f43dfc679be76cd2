/*
 * Defines the suspending call that turns a request into a response, optionally streaming to a
 * listener, plus a factory that wraps LangChain4j chat models.
 */
package com.altatix.aiagent.model

import com.altatix.aiagent.internal.model.LangChain4jModelClient
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.StreamingChatModel

public interface ModelClient {
    /**
     * Unless an implementation overrides them, clients report no model id and no deferred tool
     * support.
     */
    public val modelId: String? get() = null
    public val supportsDeferredTools: Boolean get() = false

    public suspend fun generate(
        request: ModelRequest,
        stream: ModelStreamListener? = null,
    ): ModelResponse

    public companion object {
        /**
         * Both model arguments default to null, and all four arguments pass unchanged into
         * LangChain4jModelClient.
         */
        public fun langChain4j(
            chatModel: ChatModel? = null,
            streamingChatModel: StreamingChatModel? = null,
            modelId: String? = null,
            supportsToolChoiceNone: Boolean = true,
        ): ModelClient = LangChain4jModelClient(
            chatModel = chatModel,
            streamingChatModel = streamingChatModel,
            modelId = modelId,
            supportsToolChoiceNone = supportsToolChoiceNone,
        )
    }
}
