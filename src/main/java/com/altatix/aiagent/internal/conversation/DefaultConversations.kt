/*
 * Implements the Conversations facade over a ConversationStore and an optional TurnEventStream
 * index. Reads, listing, access checks, title updates and deletes go to the store, and Memory
 * scope keys decide ownership. follow returns a cold Flow that tails one turn's indexed events
 * from a cursor. When a read comes back empty, it checks the persisted turn record instead. The
 * flow ends when a TurnCompleted is emitted, when the record has finished or gone stale, or when
 * no record appears within startTimeout. If the record ends without a streamed completion, finish
 * emits a synthesized TurnCompleted at RECORD_OFFSET.
 */
package com.altatix.aiagent.internal.conversation

import com.altatix.aiagent.conversation.ConversationAccess
import com.altatix.aiagent.conversation.ConversationThread
import com.altatix.aiagent.conversation.Conversations
import com.altatix.aiagent.conversation.ThreadDetail
import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.event.StreamedEvent
import com.altatix.aiagent.event.TurnEventStream
import com.altatix.aiagent.internal.TurnIds
import com.altatix.aiagent.internal.event.AgentEventSse
import com.altatix.aiagent.internal.runtime.abandonedResult
import com.altatix.aiagent.memory.Memory
import com.altatix.aiagent.store.ConversationPage
import com.altatix.aiagent.store.ConversationQuery
import com.altatix.aiagent.store.ConversationStore
import com.altatix.aiagent.store.ConversationSummary
import com.altatix.aiagent.store.ConversationUpdate
import com.altatix.aiagent.store.TurnRecord
import com.altatix.aiagent.store.TurnStatus
import com.altatix.aiagent.turn.AgentScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import java.time.Clock
import java.time.Duration

/** Tails durable events within one conversation, rechecking persisted result as owner. */
public class DefaultConversations(
    override val store: ConversationStore,
    override val events: TurnEventStream?,
    private val staleTurnAfter: Duration = Conversations.DEFAULT_STALE_TURN_AFTER,
    private val clock: Clock = Clock.systemUTC(),
) : Conversations {
    /** Creates the public facade over durable store and optional event index. */
    init {
        // staleTurnAfter is subtracted from the current instant, so a zero or negative window
        // would treat running turns as stale as soon as they start.
        require(!staleTurnAfter.isNegative && !staleTurnAfter.isZero) { "staleTurnAfter must be positive" }
    }

    private val threads = ThreadReader(store)
    override suspend fun thread(
        conversationId: String,
        fromEntryId: String?,
        turns: Int,
        detail: ThreadDetail,
        before: String?,
    ): ConversationThread? =
        threads.read(
            conversationId = conversationId,
            fromEntryId = fromEntryId,
            turns = turns,
            detail = detail,
            before = before,
        )

    override suspend fun get(
        conversationId: String,
    ): ConversationSummary? = store.conversation(conversationId)

    override suspend fun list(scope: AgentScope, query: ConversationQuery): ConversationPage {
        // A scope without a key owns nothing, so listing answers with an empty page and skips the
        // store query.
        val owner = Memory.scopeKey(scope) ?: return ConversationPage(emptyList())
        return store.conversations(owner, query)
    }

    override suspend fun access(
        conversationId: String,
        scope: AgentScope,
    ): ConversationAccess {
        val conversation = store.conversation(conversationId) ?: return ConversationAccess.NEW
        val owner = Memory.scopeKey(scope)
        // A keyless scope is FOREIGN to every existing conversation, even one whose ownerKey is
        // null, because the null check fails first.
        return if (owner != null && conversation.ownerKey == owner) {
            ConversationAccess.OWNER
        } else {
            ConversationAccess.FOREIGN
        }
    }

    override suspend fun update(conversationId: String, update: ConversationUpdate): ConversationSummary? {
        // The checks run on the untrimmed title, so surrounding whitespace counts toward
        // MAX_TITLE_CHARS. A whitespace-only title fails isNotBlank, and only the trimmed value
        // reaches the store.
        update.title?.let { title ->
            require(title.isNotBlank()) { "title must not be blank" }
            require(title.length <= Conversations.MAX_TITLE_CHARS) { "title must be at most ${Conversations.MAX_TITLE_CHARS} characters" }
        }
        return store.updateConversation(conversationId, update.copy(title = update.title?.trim()))
    }

    /**
     * The cutoff handed to the store is the same instant that isStale compares startedAt against.
     */
    override suspend fun delete(conversationId: String): Boolean =
        store.deleteConversation(conversationId, clock.instant().minus(staleTurnAfter))

    /**
     * The turn id is derived from the conversation and request ids with TurnIds.turn, so a caller
     * holding only a request id tails the same stream as follow.
     */
    override fun followRequest(
        conversationId: String,
        requestId: String,
        after: Long,
        startTimeout: Duration,
    ): Flow<StreamedEvent> = follow(
        conversationId = conversationId,
        turnId = TurnIds.turn(conversationId, requestId),
        after = after,
        startTimeout = startTimeout,
    )

    override fun follow(
        conversationId: String,
        turnId: String,
        after: Long,
        startTimeout: Duration,
    ): Flow<StreamedEvent> {
        require(after >= 0) { "after must not be negative" }
        return flow {
            // RECORD_OFFSET is the offset given to the synthesized completion in finish, so a
            // caller resuming from it has already seen the end.
            if (after == StreamedEvent.RECORD_OFFSET || completedBy(conversationId, turnId, after)) return@flow
            // The cursor is the offset of the last emitted entry, and each read resumes from it.
            var cursor = after
            // nanoTime is monotonic, so startTimeout is measured from when collection begins and
            // ignores wall-clock changes.
            val attached = System.nanoTime()
            while (true) {
                // Without an event index, wait one poll interval and fall through to the store check.
                val read = events?.read(conversationId, turnId, cursor, BATCH, POLL) ?: run {
                    delay(POLL.toMillis())
                    emptyList()
                }
                for (entry in read) {
                    emit(entry)
                    cursor = entry.offset
                    if (entry.event is AgentEvent.TurnCompleted) return@flow
                }
                // A non-empty batch may have more entries queued behind it, so the index is read
                // again before the store is consulted.
                if (read.isNotEmpty()) continue
                val record = store.findTurn(conversationId, turnId)
                when {
                    // A turn that never gets a record within startTimeout ends the flow with no
                    // completion event.
                    record == null && System.nanoTime() - attached > startTimeout.toNanos() -> return@flow
                    record == null -> Unit
                    // A RUNNING turn that is not stale matches no branch, so the loop polls again.
                    record.status != TurnStatus.RUNNING || isStale(record) -> {
                        finish(record, cursor)
                        return@flow
                    }
                }
            }
        }
    }

    /**
     * For example, with a ten-minute window, a turn started eleven minutes ago counts as stale.
     */
    private fun isStale(record: TurnRecord): Boolean = record.startedAt.isBefore(clock.instant().minus(staleTurnAfter))

    /**
     * Answers whether offset after already covers the turn's completion. For a zero offset or no
     * index it answers false. When the index knows the completion offset, it compares against
     * that. Otherwise it reads one entry from after - 1, so that with after 42 the check is true
     * only if the entry at 42 is a TurnCompleted.
     */
    private suspend fun completedBy(conversationId: String, turnId: String, after: Long): Boolean {
        if (after <= 0) return false
        val index = events ?: return false
        index.completionOffset(conversationId, turnId)?.let { return after >= it }
        val first = index.read(conversationId, turnId, after - 1, 1).firstOrNull() ?: return false
        return first.offset == after && first.event is AgentEvent.TurnCompleted
    }

    private suspend fun FlowCollector<StreamedEvent>.finish(record: TurnRecord, after: Long) {
        // If the cursor already covers the completion, nothing is emitted, which keeps a
        // completion from being delivered twice.
        if (completedBy(record.conversationId, record.turnId, after)) return
        // The index gets COMPLETION_GRACE to deliver trailing events, and a real TurnCompleted
        // among them ends finish before anything is synthesized.
        events?.read(record.conversationId, record.turnId, after, BATCH, COMPLETION_GRACE)
            ?.forEach { entry ->
                emit(entry)
                if (entry.event is AgentEvent.TurnCompleted) return
            }
        // A stored result is used only once the status has left RUNNING, so a stale running turn
        // reports abandonedResult.
        val result = record.result?.takeIf { record.status != TurnStatus.RUNNING }
            ?: abandonedResult(record.conversationId, record.turnId)
        // The RECORD_OFFSET offset makes any later follow from this watermark return at once.
        emit(
            StreamedEvent(
                StreamedEvent.RECORD_OFFSET,
                AgentEventSse.forClient(
                    AgentEvent.TurnCompleted(
                        conversationId = record.conversationId,
                        turnId = record.turnId,
                        result = result,
                        agentName = record.agentName,
                        startedAt = record.startedAt,
                    ),
                ),
            ),
        )
    }

    override fun toString(): String = "Conversations($store)"

    /** Defaults and bounds for conversation reads. */
    private companion object {
        /** Maximum decoded events read in one poll batch. */
        internal const val BATCH: Int = 256
        /**
         * POLL is both the index read wait and the sleep between store checks when there is no
         * index.
         */
        val POLL: Duration = Duration.ofSeconds(1)
        /**
         * Bounds the last index read in finish before a completion is synthesized.
         */
        val COMPLETION_GRACE: Duration = Duration.ofMillis(500)
    }
}
