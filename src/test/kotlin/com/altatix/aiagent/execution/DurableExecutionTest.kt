/*
 * Checks durable execution of turns. It covers replaying recorded tool receipts when a step is
 * retried, running a request id only once, and the duplicate and repeat policies for identical
 * tool calls. It also covers a tool stopping the turn, running the calls of one step in parallel
 * within the tool budget, and taking over an abandoned turn once it is stale. All agents share one
 * ToolCallingModel and an in-memory receipt store. Tools from tool() report a shared run counter,
 * so an output such as "charge 1" shows how many times a tool body actually ran. Judging by the
 * asserted replies, each "@name" word in a message becomes a call, and the final reply lists each
 * call's status and output after "done:".
 */
package com.altatix.aiagent.execution

import com.altatix.aiagent.agentSdk
import com.altatix.aiagent.conversation.ThreadDetail
import com.altatix.aiagent.conversation.ThreadStep
import com.altatix.aiagent.internal.store.InMemoryReceiptStore
import com.altatix.aiagent.model.ToolChoice
import com.altatix.aiagent.thread
import com.altatix.aiagent.tool.AgentTool
import com.altatix.aiagent.tool.DuplicatePolicy
import com.altatix.aiagent.tool.RepeatPolicy
import com.altatix.aiagent.tool.ToolEffect
import com.altatix.aiagent.tool.ToolResult
import com.altatix.aiagent.tool.ToolStatus
import com.altatix.aiagent.turn.AgentLimits
import com.altatix.aiagent.turn.AgentScope
import com.altatix.aiagent.turn.CompletionVerdict
import com.altatix.aiagent.turn.RejectionReason
import com.altatix.aiagent.turn.TurnRequest
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DurableExecutionTest {
    private val model = ToolCallingModel()
    /**
     * Kept in a field so a test can read the stored receipts directly.
     */
    private val receipts = InMemoryReceiptStore()
    private val sdk = agentSdk {
        model(this@DurableExecutionTest.model)
        receiptStore(receipts)
    }
    /**
     * Counts real tool executions across all tools; the policy test resets it for each case.
     */
    private val runs = AtomicInteger()

    private fun tool(name: String, effect: ToolEffect, policy: DuplicatePolicy = DuplicatePolicy.DEFAULT) =
        AgentTool.builder(name).effect(effect).duplicatePolicy(policy).trustedOutput()
            .execute { ToolResult.success("$name ${runs.incrementAndGet()}") }.build()

    private fun run(agent: String, text: String, requestId: String = text, scope: AgentScope = AgentScope("ann"), conversationId: String = "c1") =
        runBlocking { sdk.run(agent, TurnRequest(conversationId, text, requestId, scope)) }

    @Test
    fun `AgentOrchestrator runs the registry's steps and a retried tool step replays its receipt`() = runBlocking {
        sdk.agent("shop") { tools(tool("charge", ToolEffect.MUTATION)) }
        // A durable engine may run a step again after a crash; the receipt keeps the tool from running twice.
        val retrying = object : AgentSteps by sdk.steps() {
            override suspend fun executeTools(batch: List<ToolStepInput>): List<ToolStepOutput> {
                val first = sdk.steps().executeTools(batch)
                return sdk.steps().executeTools(batch).also { assertEquals(first, it) }
            }
        }
        // The turn is driven through the orchestrator with this steps object rather than through
        // sdk.run.
        val result = AgentOrchestrator.run(retrying, TurnInput("shop", "c1", "r1", "@charge"))

        assertEquals(CompletionVerdict.FINISHED, result.verdict)
        assertEquals("done: SUCCESS charge 1", result.text)
        // The body ran once; the second batch came from the receipt, which holds the output
        // "charge 1".
        assertEquals(1, runs.get())
        assertEquals(listOf("charge 1"), receipts.all().map { it.modelView })
    }

    @Test
    fun `a request id runs once, replays its result, and is refused for another message or owner`() {
        val gate = CompletableDeferred<Unit>()
        val wait = AgentTool.builder("wait").effect(ToolEffect.READ).trustedOutput()
            .execute { gate.await(); ToolResult.success("waited ${runs.incrementAndGet()}") }.build()
        sdk.agent("shop") { tools(wait) }
        val (first, joined) = runBlocking {
            // Two concurrent runs share request id r1. They return equal results and the tool runs
            // once, so the second did not run the turn again.
            val calls = List(2) { async(Dispatchers.Default) { sdk.run("shop", TurnRequest("c1", "@wait", "r1", AgentScope("ann"))) } }
            gate.complete(Unit)
            calls[0].await() to calls[1].await()
        }
        assertEquals(first, joined)
        assertEquals(1, runs.get())
        // Replaying a finished request must not call the model again, so the request count is kept
        // for comparison.
        val calls = model.requests.size

        assertEquals(first, run("shop", "@wait", "r1"))
        assertEquals(calls, model.requests.size)
        // Reusing r1 with different text gives REQUEST_ID_REUSED. Reusing it from another user is
        // rejected with a generic message.
        val otherText = run("shop", "other", "r1")
        assertEquals(RejectionReason.REQUEST_ID_REUSED, otherText.rejection)
        val otherOwner = run("shop", "@wait", "r1", AgentScope("bob"))
        assertEquals(CompletionVerdict.REJECTED, otherOwner.verdict)
        assertEquals("This request id is already in use. Use a new request id.", otherOwner.error)
    }

    @Test
    fun `DuplicatePolicy replays, rejects or repeats an identical successful call`() {
        // Each case makes two identical calls. A mutation under DEFAULT replays its receipt (act 1
        // twice), a read under REJECT refuses the second call, and a read under DEFAULT runs again
        // (act 2).
        val cases = listOf(
            Triple(ToolEffect.MUTATION, DuplicatePolicy.DEFAULT, "SUCCESS act 1 | SUCCESS act 1"),
            Triple(ToolEffect.READ, DuplicatePolicy.REJECT, "SUCCESS act 1 | REFUSED REFUSED: Duplicate call rejected"),
            Triple(ToolEffect.READ, DuplicatePolicy.DEFAULT, "SUCCESS act 1 | SUCCESS act 2"),
        )
        for ((effect, policy, expected) in cases) {
            runs.set(0)
            // A separate agent and conversation per case keep one case's history out of the next.
            val name = "agent_${effect}_$policy"
            sdk.agent(name) { tools(tool("act", effect, policy)) }
            val text = run(name, "@act @act", conversationId = name).text
            assertTrue(text.startsWith("done: $expected"), "$name: $text")
        }
    }

    @Test
    fun `RepeatPolicy reminds at remindAt and stops the turn at stopAt`() {
        sdk.agent("looker") {
            tools(tool("look", ToolEffect.READ))
            // Of four identical reads, only two run; the call reaching stopAt 3 is skipped and the
            // turn ends as STOPPED_EARLY.
            limits(AgentLimits(repeat = RepeatPolicy(remindAt = setOf(2), stopAt = 3)))
        }
        val result = run("looker", "@look @look @look @look")

        assertEquals(CompletionVerdict.STOPPED_EARLY, result.verdict)
        assertEquals(2, runs.get())
        assertTrue(result.text.contains("REFUSED REFUSED: Skipped: this exact call was repeated"), result.text)
        // The third model request carries the reminder after two identical calls, matching
        // remindAt 2.
        assertTrue(model.requests[2].system!!.contains("called `look` with identical arguments 2 times"))
    }

    @Test
    fun `a consequential success ends the replay of earlier identical reads`() {
        sdk.agent("shop") {
            // REPLAY_PREVIOUS makes the second look replay "look 1". The mutation in between ends
            // that replay, so charge runs as 2 and the last look runs again as 3.
            tools(tool("look", ToolEffect.READ, DuplicatePolicy.REPLAY_PREVIOUS), tool("charge", ToolEffect.MUTATION))
        }
        val result = run("shop", "@look @look @charge @look")
        assertEquals("done: SUCCESS look 1 | SUCCESS look 1 | SUCCESS charge 2 | SUCCESS look 3", result.text)
    }

    @Test
    fun `a tool asking to stop ends the turn early with a wrap-up reply`() {
        val halt = AgentTool.builder("halt").effect(ToolEffect.READ).trustedOutput()
            .execute { ToolResult(ToolStatus.SUCCESS, "halted", stopTurn = true) }.build()
        sdk.agent("shop") { tools(halt, tool("look", ToolEffect.READ)) }
        val result = run("shop", "@halt @look")
        assertEquals(CompletionVerdict.STOPPED_EARLY, result.verdict)
        assertEquals("done: SUCCESS halted", result.text)
        assertEquals(ToolChoice.NONE, model.requests.last().toolChoice)
    }

    @Test
    fun `parallel-safe calls of one step run together, in call order, within the tool budget`() {
        val bStarted = CompletableDeferred<Unit>()
        // "a" can only finish once "b" has started, so the two must run at the same time.
        val a = AgentTool.builder("a").effect(ToolEffect.READ).trustedOutput().execute { bStarted.await(); ToolResult.success("a") }.build()
        val b = AgentTool.builder("b").effect(ToolEffect.READ).trustedOutput().execute { bStarted.complete(Unit); ToolResult.success("b") }.build()
        sdk.agent("pair") { tools(a, b) }
        sdk.agent("capped") { tools(a, b); limits(AgentLimits(maxToolCalls = 1)) }

        // If the two calls ran one after the other, "a" would wait forever, so the timeout turns
        // that case into a failure.
        val both = runBlocking { withTimeout(5_000) { sdk.run("pair", TurnRequest("c1", "@a @b together", "r1")) } }
        assertEquals("done: SUCCESS a | SUCCESS b", both.text)
        // With STEPS detail, the thread lists the tool calls in call order, "a" before "b".
        val steps = runBlocking { sdk.thread("c1", detail = ThreadDetail.STEPS) }!!.turns.single().steps
        assertEquals(listOf("a" to ToolStatus.SUCCESS, "b" to ToolStatus.SUCCESS), steps.map { (it as ThreadStep.ToolCall).name to it.status })

        // With maxToolCalls 1, "b" runs and "a" is skipped for the budget, and the verdict is
        // HIT_ITERATION_CAP.
        val capped = run("capped", "@b @a together", conversationId = "c2")
        assertEquals(CompletionVerdict.HIT_ITERATION_CAP, capped.verdict)
        assertTrue(capped.text.startsWith("done: SUCCESS b | REFUSED REFUSED: Skipped: the tool-call budget"), capped.text)
    }

    @Test
    fun `a retried request takes over its abandoned turn only once it is stale`() {
        // A settable clock lets the test move time past the stale limit without waiting.
        val clock = object : Clock() {
            var now: Instant = Instant.parse("2026-01-01T00:00:00Z")
            override fun instant() = now
            override fun getZone(): ZoneId = ZoneOffset.UTC
            override fun withZone(zone: ZoneId) = this
        }
        sdk.agent("shop") { clock(clock) }
        // Begun but never completed, as if its process died.
        runBlocking { sdk.steps().beginTurn(TurnInput("shop", "c1", "r1", "hello", scope = AgentScope("ann"))) }

        // The begun turn is not yet stale, so a retry of r1 is refused as still running.
        assertEquals(RejectionReason.ALREADY_RUNNING, run("shop", "hello", "r1").rejection)
        // One second past staleTurnAfter, the abandoned turn counts as stale, so the retry takes
        // it over and finishes with one user message.
        clock.now += AgentLimits().staleTurnAfter.plusSeconds(1)
        assertEquals("echo: hello (1 user messages)", run("shop", "hello", "r1").text)
    }
}
