/*
 * Checks the conversation side of the SDK. It covers listing conversations per owner with cursor
 * paging, access checks, title and archive updates, and deletion. It also covers reading a
 * conversation's thread of turns by page or up to an entry, branching from an earlier entry,
 * replaying or tailing a turn's recorded events, and how crashed and compacted turns appear in the
 * thread. Every test drives real turns through the SDK's "helper" agent, mostly via say(), then
 * reads them back through sdk.conversations, sdk.thread, follow and followRequest. Replies such as
 * "echo: three (3 user messages)" count the user messages the model received, so asserting on
 * reply text also checks which history reached the model.
 */
package com.altatix.aiagent.conversation

import com.altatix.aiagent.agentSdk
import com.altatix.aiagent.compaction.CompactionMode
import com.altatix.aiagent.compaction.CompactionPolicy
import com.altatix.aiagent.compaction.Summarizer
import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.event.AgentEventCodec
import com.altatix.aiagent.event.StreamedEvent
import com.altatix.aiagent.execution.ToolCallingModel
import com.altatix.aiagent.follow
import com.altatix.aiagent.followRequest
import com.altatix.aiagent.store.ConversationQuery
import com.altatix.aiagent.store.ConversationUpdate
import com.altatix.aiagent.store.TurnStatus
import com.altatix.aiagent.thread
import com.altatix.aiagent.turn.AgentScope
import com.altatix.aiagent.turn.CompletionVerdict
import com.altatix.aiagent.turn.RejectionReason
import com.altatix.aiagent.turn.TurnRequest
import com.altatix.aiagent.tool.AgentTool
import com.altatix.aiagent.tool.ToolEffect
import com.altatix.aiagent.tool.ToolResult
import java.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ConversationsTest {
    /**
     * Both scopes share a tenant and differ only in user id, so the listing and access assertions
     * show that ownership is decided per user.
     */
    private val ann = AgentScope(userId = "ann", tenantId = "acme")
    private val bob = AgentScope(userId = "bob", tenantId = "acme")
    private val model = ToolCallingModel()
    /**
     * The also-block registers the "helper" agent that say() runs and still yields the SDK itself.
     * The model sits in its own field so a test can read the requests it received.
     */
    private val sdk = agentSdk { model(this@ConversationsTest.model) }.also { it.agent("helper") }

    /**
     * The request id defaults to the message text, so every distinct message is its own request. A
     * turn id can then be rebuilt from the conversation id and the text, as the turnId assertion
     * below does.
     */
    private fun say(conversationId: String, text: String, scope: AgentScope = ann, requestId: String = text) =
        runBlocking { sdk.run("helper", TurnRequest(conversationId, text, requestId, scope)) }

    @Test
    fun `list get access update and delete conversations per owner`() = runBlocking {
        say("c1", "hello")
        say("c2", "again")
        say("c3", "mine", bob)
        val conversations = sdk.conversations

        // With a limit of one, the first page holds one of the two conversations and a cursor for
        // the rest. Their order isn't asserted, so both pages are compared as a set.
        val page = conversations.list(ann, ConversationQuery(limit = 1))
        assertEquals(1, page.conversations.size)
        val rest = conversations.list(ann, ConversationQuery(limit = 1, after = page.next))
        assertEquals(setOf("c1", "c2"), (page.conversations + rest.conversations).map { it.conversationId }.toSet())
        // Both conversations have been returned by the second page, so it carries no further
        // cursor.
        assertNull(rest.next)
        assertEquals(listOf("c3"), conversations.list(bob).conversations.map { it.conversationId })
        assertTrue(conversations.list(AgentScope.ANONYMOUS).conversations.isEmpty())

        val c1 = conversations.get("c1")!!
        assertEquals(CompletionVerdict.FINISHED, c1.lastVerdict)
        assertEquals(c1.lastTurnId, Conversations.turnId("c1", "hello"))
        assertEquals(ConversationAccess.OWNER, conversations.access("c1", ann))
        assertEquals(ConversationAccess.FOREIGN, conversations.access("c1", bob))
        // An id with no turns reports NEW whoever asks, unlike the OWNER and FOREIGN split for an
        // existing conversation.
        assertEquals(ConversationAccess.NEW, conversations.access("c9", bob))

        // The title comes back trimmed. Archiving hides the conversation from the default listing,
        // while includeArchived still counts it.
        val updated = conversations.update("c1", ConversationUpdate(title = "  Greeting  ", archived = true))!!
        assertEquals("Greeting", updated.title)
        assertEquals(listOf("c2"), conversations.list(ann).conversations.map { it.conversationId })
        assertEquals(2, conversations.list(ann, ConversationQuery(includeArchived = true)).conversations.size)

        assertTrue(conversations.delete("c1"))
        assertNull(conversations.get("c1"))
        // Deleting drops the turns too, so the thread read afterwards yields no turn, and a second
        // delete finds nothing and returns false.
        assertNull(sdk.thread("c1")?.turns?.firstOrNull())
        assertFalse(conversations.delete("c1"))
    }

    @Test
    fun `thread pages turns newest first with before and reads from fromEntryId`() = runBlocking {
        val first = say("c1", "one")
        say("c1", "two")
        say("c1", "three")

        // A page of two holds the newest turns in chronological order. Its before cursor leads to
        // the older page, which holds the rest and has no cursor of its own.
        val newest = sdk.thread("c1", turns = 2)!!
        assertEquals(listOf("two", "three"), newest.turns.map { it.user?.text })
        // The reply counts three user messages because the model received the whole history, not
        // just the page shown.
        assertEquals("echo: three (3 user messages)", newest.turns.last().reply?.text)
        val older = sdk.thread("c1", turns = 2, before = newest.before)!!
        assertEquals(listOf("one"), older.turns.map { it.user?.text })
        assertNull(older.before)

        // Reading from the first turn's final entry treats the thread as ending there, so the
        // later turns are left out.
        val upToFirst = sdk.thread("c1", fromEntryId = first.finalEntryId)!!
        assertEquals(listOf("one"), upToFirst.turns.map { it.user?.text })
        assertEquals(CompletionVerdict.FINISHED, upToFirst.turns.single().verdict)
    }

    @Test
    fun `a turn with parentEntryId starts a branch that the thread and the model follow`() = runBlocking {
        val first = say("c1", "one")
        val second = say("c1", "two")
        val branch = runBlocking {
            // The parent entry is the end of the first turn, so the new turn continues from "one"
            // and the turn with "two" falls off the active branch.
            sdk.run("helper", TurnRequest("c1", "three", "r3", ann, parentEntryId = first.finalEntryId))
        }
        // The model saw "one" and "three", not the abandoned "two".
        assertEquals("echo: three (2 user messages)", branch.text)
        // The default thread follows the newest branch, while the abandoned branch stays readable
        // from its own final entry.
        assertEquals(listOf("one", "three"), sdk.thread("c1")!!.turns.map { it.user?.text })
        assertEquals(listOf("one", "two"), sdk.thread("c1", fromEntryId = second.finalEntryId)!!.turns.map { it.user?.text })
        // An entry id the conversation doesn't have is rejected instead of starting a turn.
        val unknown = runBlocking { sdk.run("helper", TurnRequest("c1", "four", "r4", ann, parentEntryId = "nope")) }
        assertEquals(RejectionReason.INVALID_PARENT_ENTRY, unknown.rejection)
    }

    @Test
    fun `follow and followRequest replay a finished turn's events from an offset`() = runBlocking {
        val result = say("c1", "hello")
        // The turn is already finished, so the flow replays every recorded event and then
        // completes, which lets toList return.
        val all = sdk.followRequest("c1", "hello").toList()
        assertTrue(all.first().event is AgentEvent.TurnStarted)
        val completed = all.last().event as AgentEvent.TurnCompleted
        assertEquals(result.text, completed.result.text)
        // Offsets arrive in ascending order, which is what makes them usable as resume points
        // below.
        assertEquals(all.map { it.offset }.sorted(), all.map { it.offset })
        // What a client reads back from the wire is the event that was recorded.
        all.forEach { assertEquals(it.event, AgentEventCodec.decode(AgentEventCodec.encode(it.event))) }

        // The after offset is exclusive: resuming after the second event's offset yields exactly
        // the events from the third on, and resuming after the last yields none.
        val tail = sdk.follow("c1", result.turnId, after = all[1].offset).toList()
        assertEquals(all.drop(2), tail)
        assertTrue(sdk.follow("c1", result.turnId, after = all.last().offset).toList().isEmpty())
    }

    @Test
    fun `follow tails a running turn until its completion`() = runBlocking {
        // The gate keeps the tool from finishing until the follower has seen its call start, so
        // the assertions inside collect run while the turn is still in progress.
        val gate = CompletableDeferred<Unit>()
        val wait = AgentTool.builder("wait").effect(ToolEffect.READ).trustedOutput().execute { gate.await(); ToolResult.success("opened") }.build()
        sdk.agent("gated") { tools(wait) }
        // The turn runs on Dispatchers.Default so the tool can wait on its gate while this
        // coroutine collects the events.
        val run = async(Dispatchers.Default) { sdk.run("gated", TurnRequest("c1", "@wait", "r1", ann)) }
        val seen = mutableListOf<AgentEvent>()
        sdk.followRequest("c1", "r1").collect {
            seen += it.event
            if (it.event is AgentEvent.ToolCallStarted) {
                // The running turn shows as the thread's trailing turn.
                assertEquals(TurnStatus.RUNNING, sdk.thread("c1")!!.turns.last().status)
                // A conversation with a running turn can't be deleted.
                assertFalse(sdk.conversations.delete("c1"))
                // Opening the gate lets the turn finish, and its TurnCompleted event ends the
                // flow, so collect returns.
                gate.complete(Unit)
            }
        }
        assertEquals("done: SUCCESS opened", run.await().text)
        assertEquals(run.await().text, (seen.last() as AgentEvent.TurnCompleted).result.text)
        assertTrue(seen.any { it is AgentEvent.ToolCallCompleted })
    }

    @Test
    fun `a crashed turn frees the conversation and the thread shows a generic error`() = runBlocking {
        // The verdict assertion shows the model crashes on this text.
        val crashed = say("c1", "crash now")
        assertEquals(CompletionVerdict.CRASHED, crashed.verdict)
        // The crash moved no head, so it shows as the thread's trailing turn until the next one.
        val turn = sdk.thread("c1")!!.turns.single()
        assertEquals(TurnStatus.FAILED, turn.status)
        // The default detail shows a generic error, while FULL detail carries the same error the
        // run returned.
        assertEquals("Something went wrong while answering.", turn.result?.error)
        assertEquals(crashed.error, sdk.thread("c1", detail = ThreadDetail.FULL)!!.turns.single().result?.error)
        // The next turn succeeds and the model saw one user message, so the crashed turn's message
        // was not kept in the history.
        assertEquals("echo: hello (1 user messages)", say("c1", "hello").text)
    }

    @Test
    fun `follow without an event stream ends with the stored result, and gives up on an unknown turn`() = runBlocking {
        // With no event stream, nothing is recorded while the turn runs. Following it therefore
        // yields a single TurnCompleted at RECORD_OFFSET, built from the stored result.
        val quiet = agentSdk { model(this@ConversationsTest.model); noEventStream() }
        quiet.agent("helper")
        val result = quiet.run("helper", TurnRequest("c1", "hello", "r1", ann))
        val events = quiet.followRequest("c1", "r1").toList()
        assertEquals(listOf(StreamedEvent.RECORD_OFFSET), events.map { it.offset })
        assertEquals(result.text, (events.single().event as AgentEvent.TurnCompleted).result.text)
        // No turn exists for request r2, so after the one-millisecond startTimeout the flow ends
        // empty.
        assertTrue(quiet.conversations.followRequest("c1", "r2", startTimeout = Duration.ofMillis(1)).toList().isEmpty())
    }

    @Test
    fun `the thread marks turns a compaction summarized, across pages`() = runBlocking {
        // The summarizer records every summary it returns, so the last assertion can look for the
        // first one in the model's system prompt.
        val summaries = mutableListOf<String>()
        sdk.agent("brief") {
            // With triggerTokens null and triggerUserTurns 2, the three turns below are enough to
            // make the summarizer run, while retainUserTurns 1 keeps the newest turn out of the
            // summary.
            compaction(
                CompactionPolicy(triggerTokens = null, triggerUserTurns = 2, retainUserTurns = 1),
                Summarizer { "summary of ${it.transcript.length} chars".also(summaries::add) },
                CompactionMode.INLINE,
            )
        }
        for (text in listOf("one", "two", "three")) sdk.run("brief", TurnRequest("c1", text, text, ann))
        assertTrue(summaries.isNotEmpty())
        val newest = sdk.thread("c1", turns = 1)!!
        // The newest turn is not marked summarized, while both turns on the older page are.
        assertEquals(listOf(false), newest.turns.map { it.summarized })
        val older = sdk.thread("c1", turns = 2, before = newest.before)!!
        assertEquals(listOf(true, true), older.turns.map { it.summarized })
        // The summary reaches the model through the system prompt of its latest request.
        assertTrue(model.requests.last().system!!.contains(summaries.first()))
    }
}
