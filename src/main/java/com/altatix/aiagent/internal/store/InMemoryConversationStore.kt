/*
 * Keeps conversation state, turns, entries, checkpoints, checkpoint leases and summaries in plain
 * hash maps, with every store call running under one coroutine Mutex so that each call's reads and
 * writes happen as one step. A turn is started by beginTurn, which makes it the conversation's
 * active turn. While it is RUNNING it can be reclaimed or asked to stop, and completeTurn finishes
 * it, moving the head entry and clearing the active turn. A checkpoint must be claimed with a
 * lease token before saveCheckpoint accepts it with that same token. Summaries are stored without
 * head or active turn and are merged with the state on every read.
 */
package com.altatix.aiagent.internal.store

import com.altatix.aiagent.memory.Memory
import com.altatix.aiagent.store.Checkpoint
import com.altatix.aiagent.store.ConversationActivity
import com.altatix.aiagent.store.ConversationEntry
import com.altatix.aiagent.store.ConversationPage
import com.altatix.aiagent.store.ConversationQuery
import com.altatix.aiagent.store.ConversationState
import com.altatix.aiagent.store.ConversationStore
import com.altatix.aiagent.store.ConversationSummary
import com.altatix.aiagent.store.ConversationUpdate
import com.altatix.aiagent.store.TurnClaim
import com.altatix.aiagent.store.TurnRecord
import com.altatix.aiagent.store.TurnStatus
import com.altatix.aiagent.turn.TurnResult
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class InMemoryConversationStore : ConversationStore {
    private val mutex = Mutex()
    /**
     * A conversation with no stored state reads as a fresh ConversationState. state() never writes
     * that default back.
     */
    private val states = HashMap<String, ConversationState>()
    private val turns = HashMap<String, TurnRecord>()
    private val entries = HashMap<String, ConversationEntry>()
    private val checkpoints = HashMap<String, MutableList<Checkpoint>>()
    /**
     * Keyed by key(conversationId, anchorEntryId). A lease lives from a claim until it is saved,
     * released, overwritten or the conversation is deleted; expiry alone does not remove it.
     */
    private val leases = HashMap<String, Lease>()
    /**
     * A summary is created only by the first beginTurn of a conversation. Before that,
     * conversation() and updateConversation() return null.
     */
    private val summaries = HashMap<String, ConversationSummary>()

    override suspend fun state(conversationId: String): ConversationState = mutex.withLock {
        states[conversationId] ?: ConversationState(conversationId)
    }

    /**
     * Derives the owner key from the turn's scope and supplies no title.
     */
    override suspend fun beginTurn(turn: TurnRecord, staleBefore: Instant): TurnClaim =
        beginTurn(
            turn = turn,
            staleBefore = staleBefore,
            activity = ConversationActivity(
                ownerKey = Memory.scopeKey(turn.scope),
                title = null
            )
        )

    override suspend fun beginTurn(
        turn: TurnRecord,
        staleBefore: Instant,
        activity: ConversationActivity
    ): TurnClaim = mutex.withLock {
        // Turns are keyed by turnId alone, so repeating a begin with a known id returns the stored
        // record instead of starting anything.
        turns[turn.turnId]?.let { return@withLock TurnClaim.Existing(it) }
        val state = states[turn.conversationId] ?: ConversationState(turn.conversationId)
        val active = state.activeTurnId?.let { turns[it] }
        if (active?.status == TurnStatus.RUNNING) {
            // A running active turn blocks unless it started before staleBefore. With staleBefore
            // 10:00, an active turn started at 10:00 gives Busy, while one started at 09:59 is
            // marked FAILED with completedAt set to the new turn's startedAt.
            if (!active.startedAt.isBefore(staleBefore)) {
                return@withLock TurnClaim.Busy(active.turnId)
            }
            turns[active.turnId] = active.copy(
                status = TurnStatus.FAILED,
                completedAt = turn.startedAt
            )
        }
        // Without an explicit parent, the new turn continues from the current head entry.
        val parentEntryId = turn.parentEntryId ?: state.headEntryId
        val stored = turn.copy(parentEntryId = parentEntryId)
        turns[stored.turnId] = stored
        states[turn.conversationId] = state.copy(activeTurnId = turn.turnId)
        val summary = summaries[turn.conversationId] ?: ConversationSummary(
            conversationId = turn.conversationId,
            ownerKey = null,
            title = null,
            createdAt = turn.startedAt,
            updatedAt = turn.startedAt
        )
        // Owner and title only fill empty fields, so the first non-null values stay. updatedAt
        // never moves backwards, and turnCount counts every started turn, including ones that
        // later fail.
        summaries[turn.conversationId] = summary.copy(
            ownerKey = summary.ownerKey ?: activity.ownerKey,
            title = summary.title ?: activity.title,
            updatedAt = maxOf(summary.updatedAt, turn.startedAt),
            turnCount = summary.turnCount + 1,
            lastTurnId = turn.turnId
        )
        TurnClaim.Started(stored)
    }

    override suspend fun findTurn(conversationId: String, turnId: String): TurnRecord? = mutex.withLock {
        // A turn id belonging to a different conversation reads as not found.
        turns[turnId]?.takeIf { it.conversationId == conversationId }
    }

    override suspend fun reclaimTurn(
        conversationId: String,
        turnId: String,
        staleBefore: Instant,
        now: Instant
    ): TurnRecord? = mutex.withLock {
        val turn = turns[turnId] ?: return@withLock null
        if (
            turn.conversationId != conversationId ||
            turn.status != TurnStatus.RUNNING ||
            !turn.startedAt.isBefore(staleBefore)
        ) {
            return@withLock null
        }
        // Only restamps startedAt, so a second reclaim finds the turn fresh; status stays RUNNING and
        // the conversation's active turn is left as it was.
        val reclaimed = turn.copy(startedAt = now)
        turns[turnId] = reclaimed
        reclaimed
    }

    override suspend fun completeTurn(
        conversationId: String,
        turnId: String,
        status: TurnStatus,
        result: TurnResult,
        headEntryId: String?,
        activeSkills: Set<String>,
        completedAt: Instant
    ): Boolean = mutex.withLock {
        val turn = turns[turnId] ?: return@withLock false
        // Only a RUNNING turn completes, so a second completion of the same turn returns false and
        // changes nothing.
        if (turn.conversationId != conversationId || turn.status != TurnStatus.RUNNING) return@withLock false
        turns[turnId] = turn.copy(
            status = status,
            activeSkills = activeSkills.toList(),
            completedAt = completedAt,
            result = result
        )
        val state = states[conversationId] ?: ConversationState(conversationId)
        val completedHead = headEntryId ?: state.headEntryId
        // Head and skills move together. When headEntryId is null, the state keeps its previous
        // head and skills, although the turn record still stores the passed activeSkills.
        val completedSkills = if (headEntryId != null) activeSkills else state.activeSkills
        states[conversationId] = state.copy(
            headEntryId = completedHead,
            activeSkills = completedSkills,
            activeTurnId = state.activeTurnId.takeUnless { it == turnId }
        )
        // Conversations without a summary get no summary update here.
        summaries[conversationId]?.let { summary ->
            summaries[conversationId] = summary.copy(
                updatedAt = maxOf(summary.updatedAt, completedAt),
                lastVerdict = result.verdict
            )
        }
        true
    }

    override suspend fun append(entry: ConversationEntry): ConversationEntry = mutex.withLock {
        // The first write for an id wins. A duplicate append returns the already stored entry, not
        // the argument.
        entries.getOrPut(key(entry.conversationId, entry.id)) { entry }
    }

    override suspend fun entry(conversationId: String, entryId: String): ConversationEntry? = mutex.withLock {
        entries[key(conversationId, entryId)]
    }

    override suspend fun ancestors(
        conversationId: String,
        fromEntryId: String,
        limit: Int
    ): List<ConversationEntry> = mutex.withLock {
        val result = mutableListOf<ConversationEntry>()
        var current: String? = fromEntryId
        // Follows parent links from the given entry backwards. It stops at the limit, at an entry
        // with no parent, or at an id that is not stored; a limit of zero or less yields an empty
        // list.
        while (current != null && result.size < limit) {
            val entry = entries[key(conversationId, current)] ?: return@withLock result
            result += entry
            current = entry.parentId
        }
        result
    }

    override suspend fun checkpoints(conversationId: String): List<Checkpoint> = mutex.withLock {
        // Returns a copy, so later saves do not show up in a list already handed out.
        checkpoints[conversationId].orEmpty().toList()
    }

    override suspend fun claimCheckpoint(
        conversationId: String,
        anchorEntryId: String,
        leaseToken: String,
        leaseFor: Duration,
        now: Instant
    ): Boolean = mutex.withLock {
        // An anchor that already has a saved checkpoint can never be claimed again.
        if (checkpoints[conversationId].orEmpty().any { it.anchorEntryId == anchorEntryId }) return@withLock false
        val key = key(conversationId, anchorEntryId)
        val current = leases[key]
        // The same token may renew its own lease. Another token is refused while the lease is
        // live: with expiresAt 10:05, a claim at 10:03 fails, but one at 10:05 takes over because
        // isAfter is false.
        if (current != null && current.token != leaseToken && current.expiresAt.isAfter(now)) return@withLock false
        leases[key] = Lease(leaseToken, now.plus(leaseFor))
        true
    }

    override suspend fun saveCheckpoint(checkpoint: Checkpoint, leaseToken: String): Boolean = mutex.withLock {
        val key = key(checkpoint.conversationId, checkpoint.anchorEntryId)
        // Only the token is compared, so a holder whose lease has passed expiresAt can still save
        // as long as no other token has replaced it.
        if (leases[key]?.token != leaseToken) return@withLock false
        val saved = checkpoints.getOrPut(checkpoint.conversationId) { mutableListOf() }
        if (saved.any { it.anchorEntryId == checkpoint.anchorEntryId }) return@withLock false
        saved += checkpoint
        // The lease is dropped once the checkpoint is stored; the saved anchor then blocks any new
        // claim.
        leases.remove(key)
        true
    }

    override suspend fun releaseCheckpoint(conversationId: String, anchorEntryId: String, leaseToken: String) {
        mutex.withLock {
            val key = key(conversationId, anchorEntryId)
            // A release with a token that does not match the current holder does nothing.
            if (leases[key]?.token == leaseToken) leases.remove(key)
        }
    }

    override suspend fun requestStop(
        conversationId: String,
        turnId: String,
        requestedAt: Instant
    ): Boolean = mutex.withLock {
        val turn = turns[turnId] ?: return@withLock false
        if (turn.conversationId != conversationId || turn.status != TurnStatus.RUNNING) return@withLock false
        // The earliest stop time is kept, and later requests on a running turn still return true.
        if (turn.stopRequestedAt == null) {
            turns[turnId] = turn.copy(stopRequestedAt = requestedAt)
        }
        true
    }

    override suspend fun conversation(conversationId: String): ConversationSummary? = mutex.withLock {
        summary(conversationId)
    }

    override suspend fun conversations(
        ownerKey: String,
        query: ConversationQuery
    ): ConversationPage = mutex.withLock {
        // The cursor holds updatedAt and conversationId of the previous page's last row, matching
        // the sort order below.
        val cursor = query.after?.let(ConversationPage::decode)
        val found = summaries.values.asSequence()
            .filter { it.ownerKey == ownerKey }
            .filter { query.includeArchived || !it.archived }
            .sortedWith(compareByDescending<ConversationSummary> { it.updatedAt }.thenByDescending { it.conversationId })
            .filter {
                // Keeps only rows strictly after the cursor in descending (updatedAt,
                // conversationId) order, so ties on updatedAt are split by id without repeats.
                cursor == null ||
                    it.updatedAt < cursor.updatedAt ||
                    (it.updatedAt == cursor.updatedAt && it.conversationId < cursor.conversationId)
            }
            // One extra row tells whether another page follows.
            .take(query.limit + 1)
            .mapNotNull { summary(it.conversationId) }
            .toList()
        val page = found.take(query.limit)
        ConversationPage(
            conversations = page,
            next = if (found.size > query.limit) ConversationPage.encode(page.last()) else null
        )
    }

    override suspend fun updateConversation(
        conversationId: String,
        update: ConversationUpdate
    ): ConversationSummary? = mutex.withLock {
        val summary = summaries[conversationId] ?: return@withLock null
        // Null fields in the update keep the current value, so this call cannot set a title or
        // metadata back to null.
        summaries[conversationId] = summary.copy(
            title = update.title ?: summary.title,
            metadata = update.metadata ?: summary.metadata,
            archived = update.archived ?: summary.archived
        )
        summary(conversationId)
    }

    /**
     * Without staleBefore, any running active turn blocks deletion.
     */
    override suspend fun deleteConversation(conversationId: String): Boolean =
        delete(conversationId, staleBefore = null)

    override suspend fun deleteConversation(conversationId: String, staleBefore: Instant): Boolean =
        delete(conversationId, staleBefore)

    private suspend fun delete(conversationId: String, staleBefore: Instant?): Boolean = mutex.withLock {
        // Returns false only when neither a summary nor a state exists for the id.
        if (conversationId !in summaries && conversationId !in states) return@withLock false
        val activeTurnId = states[conversationId]?.activeTurnId
        val activeTurn = activeTurnId?.let(turns::get)
        // A running active turn blocks deletion unless staleBefore is given and the turn started
        // before it.
        if (
            activeTurn?.status == TurnStatus.RUNNING &&
            (staleBefore == null || !activeTurn.startedAt.isBefore(staleBefore))
        ) {
            return@withLock false
        }
        summaries.remove(conversationId)
        states.remove(conversationId)
        checkpoints.remove(conversationId)
        turns.values.removeIf { it.conversationId == conversationId }
        entries.values.removeIf { it.conversationId == conversationId }
        // The NUL separator limits removal to this conversation's leases, even when another
        // conversation id starts with this one.
        leases.keys.removeIf { it.startsWith("$conversationId\u0000") }
        true
    }

    /**
     * Callers must already hold the mutex, since this reads the maps directly.
     */
    private fun summary(conversationId: String): ConversationSummary? {
        val summary = summaries[conversationId] ?: return null
        val state = states[conversationId] ?: ConversationState(conversationId)
        return summary.copy(headEntryId = state.headEntryId, activeTurnId = state.activeTurnId)
    }

    /**
     * Joining with NUL keeps pairs such as ("a", "bc") and ("ab", "c") on distinct keys.
     */
    private fun key(conversationId: String, id: String) = "$conversationId\u0000$id"

    /**
     * The token identifies the claimant; expiresAt is the time from which other tokens may take
     * the anchor.
     */
    private data class Lease(val token: String, val expiresAt: Instant)
}
