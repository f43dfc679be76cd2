package com.altatix.aiagent.store

import com.altatix.aiagent.internal.store.InMemoryConversationStore
import com.altatix.aiagent.turn.TurnResult
import java.time.Duration
import java.time.Instant

/**
 * Durable persistence for conversations.
 *
 * Its state is keyed by conversation, turn, entry and anchor. Conversation ids, turn ids,
 * entry ids, anchor keys and lease tokens come from the caller.
 */
interface ConversationStore {
    /**
     * The current state of [conversationId]: stop state, the committed transcript tip, and
     * whether a turn is in flight.
     */
    suspend fun state(conversationId: String): ConversationState

    /**
     * Atomically record [turn] as the one in flight.
     *
     * Returns the in-flight turn instead when one is already recorded and its owner is still
     * live, meaning it started after [staleBefore].
     */
    suspend fun beginTurn(
        turn: TurnRecord,
        staleBefore: Instant,
    ): TurnClaim

    /**
     * Atomically record [turn] and touch its conversation in one transaction.
     *
     * A store that keeps no conversation index keeps the default, which discards the activity and
     * behaves like [beginTurn]. A store that indexes conversations must apply it in the same atomic
     * claim.
     */
    suspend fun beginTurn(
        turn: TurnRecord,
        staleBefore: Instant,
        activity: ConversationActivity,
    ): TurnClaim = beginTurn(turn, staleBefore)

    /**
     * Looks up one turn by conversation and turn id, whether it is still in flight or already
     * completed. Null when no record is stored for that pair. Unlike reclaimTurn, it has no
     * default, so every store must answer it.
     */
    suspend fun findTurn(
        conversationId: String,
        turnId: String,
    ): TurnRecord?

    /**
     * Reclaim the in-flight turn [turnId] when it is stale before [staleBefore], as of [now].
     *
     * Returns the reclaimed record, or null. The default returns null, so a store that does not
     * override it reclaims nothing.
     */
    suspend fun reclaimTurn(
        conversationId: String,
        turnId: String,
        staleBefore: Instant,
        now: Instant,
    ): TurnRecord? = null

    /**
     * Finish the named in-flight turn in one transaction.
     *
     * Returns false when that turn is not in flight any more. [result] is persisted as the
     * turn's outcome.
     */
    suspend fun completeTurn(
        conversationId: String,
        turnId: String,
        status: TurnStatus,
        result: TurnResult,
        headEntryId: String?,
        activeSkills: Set<String>,
        completedAt: Instant,
    ): Boolean

    /**
     * Append one entry to the transcript and return the appended entry.
     */
    suspend fun append(entry: ConversationEntry): ConversationEntry

    /**
     * Looks up a single transcript entry by id within [conversationId]. Null when that
     * conversation holds no such entry. It has no default, so every store must implement it.
     */
    suspend fun entry(
        conversationId: String,
        entryId: String,
    ): ConversationEntry?

    /**
     * Entries up to and including [fromEntryId], oldest first, capped at [limit].
     */
    suspend fun ancestors(
        conversationId: String,
        fromEntryId: String,
        limit: Int,
    ): List<ConversationEntry>

    /**
     * Every checkpoint saved for the conversation, across all anchors.
     */
    suspend fun checkpoints(conversationId: String): List<Checkpoint>

    /**
     * Reserve the summarisation lease for this conversation at this anchor for [leaseToken],
     * lasting [leaseFor] from [now].
     *
     * Returns false when a live lease already exists. A stale lease can be taken over.
     */
    suspend fun claimCheckpoint(
        conversationId: String,
        anchorEntryId: String,
        leaseToken: String,
        leaseFor: Duration,
        now: Instant,
    ): Boolean

    /**
     * Store [checkpoint] only when [leaseToken] still holds the current unexpired lease.
     *
     * A false return means the lease is no longer held.
     */
    suspend fun saveCheckpoint(
        checkpoint: Checkpoint,
        leaseToken: String,
    ): Boolean

    /**
     * Release the lease [leaseToken] holds on the checkpoint at [anchorEntryId].
     */
    suspend fun releaseCheckpoint(
        conversationId: String,
        anchorEntryId: String,
        leaseToken: String,
    )

    /**
     * Record that the user asked the in-flight turn to stop.
     *
     * The runtime supplies [requestedAt] from its own clock.
     *
     * Returns true when the request reached a live in-flight turn, false when that turn was
     * gone. Unsupported by default: an implementation that cannot record a request fails
     * loudly rather than letting a stop succeed while being ignored.
     */
    suspend fun requestStop(
        conversationId: String,
        turnId: String,
        requestedAt: Instant,
    ): Boolean = throw UnsupportedOperationException(NO_STOP)

    /**
     * The summary row for [conversationId], or null when it has no conversation row.
     *
     * Unsupported by default.
     */
    suspend fun conversation(conversationId: String): ConversationSummary? = throw UnsupportedOperationException(NO_INDEX)

    /**
     * Conversation rows that belong to [ownerKey] and match [query].
     *
     * Unsupported by default.
     */
    suspend fun conversations(
        ownerKey: String,
        query: ConversationQuery = ConversationQuery(),
    ): ConversationPage = throw UnsupportedOperationException(NO_INDEX)

    /**
     * Patch the row for [conversationId], or `null` when it has no row.
     *
     * Unsupported by default.
     */
    suspend fun updateConversation(
        conversationId: String,
        update: ConversationUpdate,
    ): ConversationSummary? = throw UnsupportedOperationException(NO_INDEX)

    /**
     * Remove the row for [conversationId] and report whether one was removed.
     *
     * Unsupported by default.
     */
    suspend fun deleteConversation(conversationId: String): Boolean = throw UnsupportedOperationException(NO_INDEX)

    /**
     * Remove the row for [conversationId] when nothing holds work against it at or after
     * [staleBefore], and report whether one was removed.
     *
     * The default falls back to the unfenced delete.
     */
    suspend fun deleteConversation(
        conversationId: String,
        staleBefore: Instant,
    ): Boolean = deleteConversation(conversationId)

    /**
     * These constants are internal, so only this module can read the messages. inMemory() is the
     * one factory here, and each call returns a fresh store that shares no state with any other.
     */
    companion object {
        // Thrown only by the default requestStop, so a stop is never reported as delivered when it
        // went unrecorded. The message names TurnRecord.stopRequestedAt because an implementation
        // must persist the request on the turn record.
        internal const val NO_STOP =
            "This ConversationStore cannot record stop requests: implement requestStop and keep " +
                "TurnRecord.stopRequestedAt"

        // Thrown by the defaults of conversation, conversations, updateConversation and the
        // one-argument deleteConversation. The fenced deleteConversation reaches it through its
        // fallback. The beginTurn overload that takes a ConversationActivity never throws it: that
        // default drops the activity. So a store that overrides the index reads but not that
        // overload keeps working, and its rows are never touched by turns.
        internal const val NO_INDEX =
            "This ConversationStore keeps no conversation index: implement conversation, " +
                "conversations, updateConversation and deleteConversation, and record the " +
                "ConversationActivity in beginTurn"

        /**
         * An in-memory store; its state is lost on restart.
         */
        fun inMemory(): ConversationStore = InMemoryConversationStore()
    }
}
