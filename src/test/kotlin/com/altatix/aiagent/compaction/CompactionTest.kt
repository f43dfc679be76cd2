/*
 * Checks when conversation history is compacted into a summary and what later turns send. A fake
 * model echoes the summary found in its system prompt plus the user messages it received, so each
 * reply shows which turns were replaced. [replies] runs a list of texts as turns of one
 * conversation and collects the replies.
 */
package com.altatix.aiagent.compaction

import com.altatix.aiagent.Agent
import com.altatix.aiagent.AgentBuilder
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelPurpose
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ModelStreamListener
import com.altatix.aiagent.turn.TurnRequest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

class CompactionTest {
    /**
     * Summary requests: answers "Earlier: " and the user words of the transcript. Chat requests: answers
     * with the summary in its system prompt and the user messages it was sent; input usage is their length.
     */
    private class HistoryModel : ModelClient {
        override suspend fun generate(request: ModelRequest, stream: ModelStreamListener?): ModelResponse {
            val users = request.messages.filterIsInstance<UserMessage>().map { it.text }
            // A SUMMARY request carries the transcript as its single user message; its "USER:
            // word" lines give the summary, e.g. "Earlier: one".
            val text = if (request.purpose == ModelPurpose.SUMMARY) {
                "Earlier: " + Regex("USER: (\\S+)").findAll(users.single()).joinToString { it.groupValues[1] }
            } else {
                (Regex("Earlier: [^\n]*").find(request.system.orEmpty())?.value ?: "no summary") + " | " + users.joinToString()
            }
            // Reported input usage is the summed length of the user messages, which the token
            // threshold case relies on.
            return ModelResponse(AssistantMessage(text), TokenUsage(inputTokens = users.sumOf { it.length }))
        }
    }

    /**
     * Compacts once two user turns have built up, keeping the latest one; no token trigger.
     */
    private val everyTwoTurns = CompactionPolicy(triggerTokens = null, triggerUserTurns = 2, retainUserTurns = 1)

    private fun replies(vararg texts: String, between: suspend () -> Unit = {}, configure: AgentBuilder.() -> Unit) =
        runBlocking {
            val agent = Agent.builder("historian").model(HistoryModel()).apply(configure).build()
            texts.map { agent.run(TurnRequest("c1", it)).text.also { between() } }
        }

    @Test
    fun `inline compaction replaces older turns with the summary on the next turn`() {
        val summaries = CopyOnWriteArrayList<SummaryRequest>()
        val summarizer = Summarizer { request ->
            summaries += request
            "Earlier: " + Regex("USER: (\\S+)").findAll(request.transcript).joinToString { it.groupValues[1] }
        }
        val replies = replies("one", "two", "three") { compaction(everyTwoTurns, summarizer, CompactionMode.INLINE) }
        // Turn three is the first to see a summary: "one" was summarized and "two" retained, so
        // its reply is "Earlier: one | two, three".
        assertEquals(listOf("no summary | one", "no summary | one, two", "Earlier: one | two, three"), replies)
        // The second summary request receives the first summary as previousSummary.
        assertEquals(listOf(null, "Earlier: one"), summaries.map { it.previousSummary })
    }

    @Test
    fun `the agent's model is the default summarizer`() {
        val replies = replies("one", "two", "three") { compaction(everyTwoTurns, mode = CompactionMode.INLINE) }
        assertEquals("Earlier: one | two, three", replies[2])
    }

    @Test
    fun `background compaction runs in the compaction scope`() {
        val scope = CoroutineScope(Job() + CoroutineName("compaction-test"))
        val ranIn = CopyOnWriteArrayList<String>()
        val byModel = Summarizer.model(HistoryModel())
        val summarizer = Summarizer { request ->
            ranIn += currentCoroutineContext()[CoroutineName]?.name.orEmpty()
            byModel.summarize(request)
        }
        // Waiting on the scope's child jobs after each turn has the background summary ready
        // before the next turn, so the result matches the inline case.
        val replies = replies("one", "two", "three", between = { scope.coroutineContext.job.children.toList().joinAll() }) {
            compaction(everyTwoTurns, summarizer, CompactionMode.BACKGROUND).compactionScope(scope)
        }
        assertEquals("Earlier: one | two, three", replies[2])
        // The summarizer records the name of the coroutine it ran in, which shows it ran in the
        // given scope.
        assertEquals("compaction-test", ranIn.first())
    }

    @Test
    fun `noCompaction keeps sending the whole history`() {
        val replies = replies("one", "two", "three") {
            // The summarizer throws if called, so noCompaction, applied after compaction(...),
            // must switch compaction off.
            compaction(everyTwoTurns, { error("must not summarize") }, CompactionMode.INLINE).noCompaction()
        }
        assertEquals("no summary | one, two, three", replies[2])
    }

    @Test
    fun `compaction waits until the reported context reaches the token threshold`() {
        val long = "x".repeat(40)
        val policy = CompactionPolicy(triggerTokens = 45, triggerUserTurns = null, retainUserTurns = 1)
        val replies = replies("one", "two", long, "four") { compaction(policy, mode = CompactionMode.INLINE) }
        // Reported input is 3, then 6, then 46 characters. Only after turn three does it reach 45,
        // so turn four is the first with a summary, which covers "one" and "two" while the long
        // turn is retained.
        assertEquals("no summary | one, two, $long", replies[2])
        assertEquals("Earlier: one, two | $long, four", replies[3])
    }
}
