package com.altatix.aiagent.execution

import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.ToolCall
import com.altatix.aiagent.message.ToolMessage
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ModelStreamListener
import com.altatix.aiagent.model.ToolChoice
import java.util.Collections

/**
 * Stands for the model, answering from the request: each `@name` word of the last user message is
 * one call of that tool (arguments `{}`), made one per step while tools may be called (all in one step
 * when the message says "together"); then it
 * replies with the tool results. With no `@name` word it echoes the user text and the count of user
 * messages it was sent. A user message naming "crash" makes it fail.
 */
class ToolCallingModel : ModelClient {
    /**
     * Every request in arrival order. The list is synchronized so calls running at the same time
     * can append safely.
     */
    val requests: MutableList<ModelRequest> = Collections.synchronizedList(mutableListOf())

    override suspend fun generate(request: ModelRequest, stream: ModelStreamListener?): ModelResponse {
        requests += request
        // This requires at least one user message. With none, the index is -1 and the next line
        // throws.
        val last = request.messages.indexOfLast { it is UserMessage }
        val user = request.messages[last].text
        check("crash" !in user) { "model down" }
        val wanted = user.split(' ').filter { it.startsWith("@") }.map { it.drop(1) }
        // Only tool messages after the last user message count. This keeps results from earlier
        // turns from satisfying this turn's calls.
        val results = request.messages.drop(last).filterIsInstance<ToolMessage>()
        if (wanted.isEmpty()) {
            return ModelResponse(AssistantMessage("echo: $user (${request.messages.count { it is UserMessage }} user messages)"))
        }
        // The all-at-once batch is sent only on the first step, before any result exists. After
        // that, the one-by-one branch or the final reply takes over.
        if (results.isEmpty() && "together" in user && request.toolChoice != ToolChoice.NONE) {
            return ModelResponse(AssistantMessage(toolCalls = wanted.mapIndexed { i, name -> ToolCall("call$i", name, "{}") }))
        }
        // For example, with wanted `[a, b]` and one result so far, this asks for `b` with id
        // `call1`. Under ToolChoice.NONE it skips straight to the final reply, even with calls
        // still outstanding.
        if (results.size < wanted.size && request.toolChoice != ToolChoice.NONE) {
            val call = ToolCall("call${results.size}", wanted[results.size], "{}")
            return ModelResponse(AssistantMessage(toolCalls = listOf(call)))
        }
        return ModelResponse(AssistantMessage("done: " + results.joinToString(" | ") { "${it.status} ${it.text}" }))
    }
}
