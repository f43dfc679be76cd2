/*
 * Checks the smallest build path: an agent given only a model client runs one turn and finishes
 * with that client's reply.
 */
package com.altatix.aiagent

import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ModelStreamListener
import com.altatix.aiagent.turn.CompletionVerdict
import com.altatix.aiagent.turn.TurnRequest
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class AgentTest {
    @Test
    fun `a built agent runs a turn and returns the model's reply`() = runBlocking {
        // The fake client answers with the last user message upper-cased, so the expected reply
        // follows from the input: "hello there" becomes "HELLO THERE".
        val upper = object : ModelClient {
            override suspend fun generate(request: ModelRequest, stream: ModelStreamListener?) =
                ModelResponse(AssistantMessage(request.messages.filterIsInstance<UserMessage>().last().text.uppercase()))
        }
        val agent = Agent.builder("echo").model(upper).build()

        val result = agent.run(TurnRequest(conversationId = "c1", text = "hello there"))

        assertEquals(CompletionVerdict.FINISHED, result.verdict)
        assertEquals("HELLO THERE", result.text)
    }
}
