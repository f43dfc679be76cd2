/*
 * Exercises the `agentSdk` entry point. It sets a shared model, stores, defaults and plugins,
 * registers named agents, and runs and streams turns by name. It also reads stored thread history
 * and stops a running turn by conversation and request id. Echo replies with the first system line
 * and the last message, so the reply shows which instructions won.
 */
package com.altatix.aiagent.sdk

import com.altatix.aiagent.AgentPlugin
import com.altatix.aiagent.agentSdk
import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ModelStreamListener
import com.altatix.aiagent.stopRequest
import com.altatix.aiagent.store.AgentStores
import com.altatix.aiagent.store.ConversationStore
import com.altatix.aiagent.store.ReceiptStore
import com.altatix.aiagent.thread
import com.altatix.aiagent.turn.AgentScope
import com.altatix.aiagent.turn.CompletionVerdict
import com.altatix.aiagent.turn.StopOutcome
import com.altatix.aiagent.turn.TurnRequest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame

/** Replies with the system prompt's first line and the user's text, so the test sees what the agent was set up with. */
private class Echo : ModelClient {
    /**
     * `lineSequence()` of an empty string yields one empty line, so `first()` also works when
     * there is no system prompt.
     */
    override suspend fun generate(request: ModelRequest, stream: ModelStreamListener?) =
        ModelResponse(AssistantMessage("${request.system.orEmpty().lineSequence().first()} | ${request.messages.last().text}"))
}

class AgentSdkTest {
    @Test
    fun `defaults, plugins and the agent block configure agents that run and stream`() = runBlocking {
        val store = ConversationStore.inMemory()
        val signature = AgentPlugin.of("signature") { instructions("Signed.") }
        val sdk = agentSdk {
            model(Echo())
            stores(AgentStores.of(store, ReceiptStore.inMemory()))
            // `plain` answers "Signed.", so the installed plugin's instructions, not the defaults'
            // "Default.", lead its prompt. `custom`'s own block puts "Custom." first.
            defaults { instructions("Default.") }
            install(signature)
        }
        val plain = sdk.agent("plain")
        sdk.agent("custom") { instructions("Custom.") }

        // Registering returns the same instance that a lookup by name finds later.
        assertSame(plain, sdk["plain"])
        assertEquals("Signed. | hi", sdk.run("plain", TurnRequest("c1", "hi")).text)
        assertEquals("Custom. | hi", sdk.run("custom", TurnRequest("c2", "hi")).text)
        // `toList()` collects the whole turn. The flow opens with `TurnStarted` and closes with
        // `TurnCompleted`.
        val events = sdk.stream("custom", TurnRequest("c3", "yo")).toList()
        assertIs<AgentEvent.TurnStarted>(events.first())
        assertIs<AgentEvent.TurnCompleted>(events.last())
        // The streamed turn is stored in the configured conversation store under "c3" as exactly
        // one turn.
        assertEquals(1, sdk.thread("c3")!!.turns.size)
    }

    @Test
    fun `a stop from the turn's owner ends it with the stopped text, another scope is refused`() = runBlocking {
        // `entered` signals that the model call has begun. `release` holds that call open, so the
        // stops below arrive while the turn is running.
        val entered = CompletableDeferred<Unit>()
        val release = CompletableDeferred<Unit>()
        val slow = object : ModelClient {
            override suspend fun generate(request: ModelRequest, stream: ModelStreamListener?): ModelResponse {
                entered.complete(Unit)
                release.await()
                // Without the stop, the reply would read "late: work".
                return ModelResponse(AssistantMessage("late: " + request.messages.filterIsInstance<UserMessage>().last().text))
            }
        }
        val sdk = agentSdk { model(slow) }
        sdk.agent("slow") { stoppedText("(stopped)") }
        val owner = AgentScope(userId = "u1")
        // The turn runs concurrently in `runBlocking`'s scope and is bound to request id "r1" and
        // to the owner's scope.
        val turn = async { sdk.run("slow", TurnRequest("c", "work", requestId = "r1", scope = owner)) }
        entered.await()

        // A scope with a different user id gets `NOT_FOUND`, the same answer as for an unknown
        // request.
        assertEquals(StopOutcome.NOT_FOUND, sdk.stopRequest("c", "r1", AgentScope(userId = "u2")))
        assertEquals(StopOutcome.REQUESTED, sdk.stopRequest("c", "r1", owner))
        // The model is released only after the stop is requested. Its late reply is then replaced
        // by the configured stopped text, with verdict `STOPPED_EARLY`.
        release.complete(Unit)

        val result = turn.await()
        assertEquals(CompletionVerdict.STOPPED_EARLY, result.verdict)
        assertEquals("(stopped)", result.text)
        // Once the turn has ended, the same stop reports `NOT_RUNNING` rather than `NOT_FOUND`.
        assertEquals(StopOutcome.NOT_RUNNING, sdk.stopRequest("c", "r1", owner))
    }
}
