/*
 * Keeps memory records and proposed changes per named scope in process memory. Every method goes
 * through withScope, which holds the single mutex, creates the scope on first touch and runs its
 * block against that scope's state, records and changes. Records are written directly through save
 * and update, or in two steps, where propose stores a change and confirm applies it in a later
 * turn. Several mutations bump MemoryState.generation, which save checks against
 * expectedGeneration, while per-record revisions guard update, propose and confirm.
 */
package com.altatix.aiagent.internal.store

import com.altatix.aiagent.memory.MemoryChange
import com.altatix.aiagent.memory.MemoryConflictException
import com.altatix.aiagent.memory.MemoryDisabledException
import com.altatix.aiagent.memory.MemoryKind
import com.altatix.aiagent.memory.MemoryNotFoundException
import com.altatix.aiagent.memory.MemoryOperation
import com.altatix.aiagent.memory.MemoryPatch
import com.altatix.aiagent.memory.MemoryQuery
import com.altatix.aiagent.memory.MemoryRecord
import com.altatix.aiagent.memory.MemoryState
import com.altatix.aiagent.memory.MemoryStatus
import com.altatix.aiagent.memory.MemoryStore
import com.altatix.aiagent.memory.MemoryWrite
import java.time.Clock
import java.util.HashMap
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Memory store kept in process memory; every operation runs under one mutex, scopes are created on first use. */
internal class InMemoryMemoryStore(
    private val clock: Clock,
) : MemoryStore {
    /**
     * Per-scope mutable data. The linked maps keep insertion order, so pending returns changes in
     * the order they were first proposed.
     */
    private class Scope {
        var state = MemoryState()
        val records = linkedMapOf<String, MemoryRecord>()
        val changes = linkedMapOf<String, MemoryChange>()
    }

    private val scopes = HashMap<String, Scope>()
    private val lock = Mutex()

    /**
     * The block is not a suspend function, so it runs to completion while the lock is held.
     * Read-only calls such as state or get also create and keep an empty Scope for an unknown
     * name.
     */
    private suspend fun <T> withScope(
        name: String,
        block: Scope.() -> T,
    ): T = lock.withLock { scopes.getOrPut(name) { Scope() }.block() }

    override suspend fun state(scope: String): MemoryState = withScope(scope) { state }

    override suspend fun setEnabled(
        scope: String,
        enabled: Boolean,
    ): MemoryState =
        withScope(scope) {
            // The generation increments even when enabled is unchanged. For example, generation 3
            // becomes 4, so a later save that passes expectedGeneration 3 fails with a conflict.
            state = MemoryState(enabled = enabled, generation = state.generation + 1)
            state
        }

    override suspend fun list(
        scope: String,
        query: MemoryQuery,
    ): List<MemoryRecord> =
        withScope(scope) {
            val now = clock.instant()
            val text = query.text?.lowercase()
            // The filters combine with AND, and a null query field disables that filter. The text
            // match is a case-insensitive substring test on the text or the key, with a null key
            // treated as an empty string. Results run from newest updatedAt to oldest, ties are
            // broken by id descending, and the list is cut to query.limit.
            records.values
                .filter { query.status == null || it.status == query.status }
                .filter { query.category == null || it.category == query.category }
                .filter { query.kind == null || it.kind == query.kind }
                .filter { query.includeExpired || !it.isExpired(now) }
                .filter { text == null || it.text.lowercase().contains(text) || (it.key ?: "").lowercase().contains(text) }
                .sortedWith(compareByDescending<MemoryRecord> { it.updatedAt }.thenByDescending { it.id })
                .take(query.limit)
        }

    override suspend fun get(
        scope: String,
        id: String,
    ): MemoryRecord? = withScope(scope) { records[id] }

    override suspend fun save(
        scope: String,
        write: MemoryWrite,
        expectedGeneration: Long?,
    ): MemoryRecord =
        withScope(scope) {
            // This is a replay by requestId. A record that already carries the id is returned
            // unchanged before the enabled and generation checks, so a retried save still succeeds
            // after memory is disabled.
            write.requestId?.let { requestId ->
                records.values.firstOrNull { it.requestId == requestId }?.let { return@withScope it }
            }
            if (!state.enabled) throw MemoryDisabledException()
            if (expectedGeneration != null && expectedGeneration != state.generation) throw MemoryConflictException()
            val now = clock.instant()
            // A keyed write upserts. The first record with the same key keeps its id, kind, key
            // and createdAt, is set back to ACTIVE and has its revision raised by one.
            val existing = write.key?.let { key -> records.values.firstOrNull { it.key == key } }
            if (existing != null) {
                // sourceTurnId and requestId fall back to the existing values when the write omits
                // them, but expiresAt does not, so a write with no expiry removes the old one.
                val changed = existing.copy(
                    text = write.text.trim(), value = write.value, category = write.category, source = write.source,
                    confidence = write.confidence, status = MemoryStatus.ACTIVE, revision = existing.revision + 1,
                    updatedAt = now, expiresAt = write.expiresAt,
                    sourceTurnId = write.sourceTurnId ?: existing.sourceTurnId, requestId = write.requestId ?: existing.requestId,
                )
                records[changed.id] = changed
                return@withScope changed
            }
            // Records without a key become NOTE and keyed records become FACT. Each gets a random
            // UUID as its id.
            val record = MemoryRecord(
                id = UUID.randomUUID().toString(),
                kind = if (write.key == null) MemoryKind.NOTE else MemoryKind.FACT,
                text = write.text.trim(), key = write.key, value = write.value, category = write.category,
                source = write.source, confidence = write.confidence, createdAt = now, updatedAt = now,
                expiresAt = write.expiresAt, sourceTurnId = write.sourceTurnId, requestId = write.requestId,
            )
            records[record.id] = record
            record
        }

    override suspend fun update(
        scope: String,
        id: String,
        expectedRevision: Int,
        patch: MemoryPatch,
    ): MemoryRecord =
        withScope(scope) {
            val current = records[id] ?: throw MemoryNotFoundException()
            // This is optimistic concurrency. A record at revision 2 accepts expectedRevision 2
            // and leaves at revision 3, while any other value throws.
            if (current.revision != expectedRevision) throw MemoryConflictException()
            // clearExpiry takes precedence over a supplied expiresAt. When neither is given, the
            // current expiry is kept.
            val expiresAt = when {
                patch.clearExpiry -> null
                patch.expiresAt != null -> patch.expiresAt
                else -> current.expiresAt
            }
            // Null patch fields keep the current values. Text that is empty after trimming is
            // ignored rather than stored.
            val changed = current.copy(
                text = patch.text?.trim()?.takeIf { it.isNotEmpty() } ?: current.text,
                value = patch.value ?: current.value,
                category = patch.category ?: current.category,
                status = patch.status ?: current.status,
                revision = current.revision + 1,
                updatedAt = clock.instant(),
                expiresAt = expiresAt,
            )
            records[id] = changed
            state = state.copy(generation = state.generation + 1)
            changed
        }

    override suspend fun forget(
        scope: String,
        id: String,
    ): Boolean =
        withScope(scope) {
            val removed = records.remove(id) != null
            // Pending changes for the id are dropped even when no record existed. The generation
            // moves only when a record was actually removed.
            changes.values.removeIf { it.memoryId == id }
            if (removed) state = state.copy(generation = state.generation + 1)
            removed
        }

    override suspend fun clear(scope: String): Int =
        withScope(scope) {
            // The return value counts only records. Pending changes are discarded uncounted, and
            // the generation bumps even for an already empty scope.
            val count = records.size
            records.clear()
            changes.clear()
            state = state.copy(generation = state.generation + 1)
            count
        }

    override suspend fun propose(
        scope: String,
        change: MemoryChange,
    ): MemoryChange =
        withScope(scope) {
            // Re-proposing a known change id returns the stored change without rechecking the
            // record's revision, so retries are idempotent.
            changes[change.id]?.let { return@withScope it }
            val record = records[change.memoryId] ?: throw MemoryNotFoundException()
            if (record.revision != change.expectedRevision) throw MemoryConflictException()
            changes[change.id] = change
            change
        }

    override suspend fun pending(scope: String): List<MemoryChange> =
        withScope(scope) {
            val now = clock.instant()
            // Expired changes are hidden here but stay in the map. confirm treats them as not
            // found.
            changes.values.filter { it.expiresAt.isAfter(now) }.toList()
        }

    override suspend fun confirm(
        scope: String,
        changeId: String,
        turnId: String,
        conversationId: String?,
    ): MemoryRecord? =
        withScope(scope) {
            val change = changes[changeId]?.takeIf { it.expiresAt.isAfter(clock.instant()) }
                ?: throw MemoryNotFoundException()
            // require throws IllegalArgumentException. The rule applies to the turn always, and to
            // the conversation only when both conversation ids are present.
            require(change.proposedTurnId != turnId) { "A change cannot be confirmed in the turn that proposed it" }
            require(conversationId == null || change.conversationId == null || change.conversationId == conversationId) {
                "A change can only be confirmed in the conversation that proposed it"
            }
            val record = records[change.memoryId] ?: throw MemoryNotFoundException()
            if (record.revision != change.expectedRevision) throw MemoryConflictException()
            // The change is consumed and the generation bumped before the operation is applied.
            changes.remove(changeId)
            state = state.copy(generation = state.generation + 1)
            val now = clock.instant()
            // FORGET deletes the record along with every other pending change for it and returns
            // null. ARCHIVE and UPDATE raise the revision, so any other pending change for that
            // record later fails its expectedRevision check.
            when (change.operation) {
                MemoryOperation.FORGET -> {
                    records.remove(record.id)
                    changes.values.removeIf { it.memoryId == record.id }
                    null
                }
                MemoryOperation.ARCHIVE -> record.copy(status = MemoryStatus.ARCHIVED, revision = record.revision + 1, updatedAt = now)
                    .also { records[it.id] = it }
                MemoryOperation.UPDATE -> record.copy(
                    text = change.text!!.trim(), revision = record.revision + 1, updatedAt = now,
                ).also { records[it.id] = it }
            }
        }
}
