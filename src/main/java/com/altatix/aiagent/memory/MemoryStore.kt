/*
 * Declares the suspending contract for memories kept per scope string, which every call takes. It
 * covers the on/off state, listing, reading, saving, revising, forgetting and clearing records.
 * Changes follow a propose, pending and confirm flow. A companion factory builds the in-memory
 * implementation.
 */
package com.altatix.aiagent.memory

import com.altatix.aiagent.internal.store.InMemoryMemoryStore
import java.time.Clock

interface MemoryStore {
    suspend fun state(scope: String): MemoryState

    suspend fun setEnabled(scope: String, enabled: Boolean): MemoryState

    suspend fun list(scope: String, query: MemoryQuery = MemoryQuery()): List<MemoryRecord>

    suspend fun get(scope: String, id: String): MemoryRecord?

    suspend fun save(
        scope: String,
        write: MemoryWrite,
        expectedGeneration: Long? = null,
    ): MemoryRecord

    suspend fun update(
        scope: String,
        id: String,
        expectedRevision: Int,
        patch: MemoryPatch,
    ): MemoryRecord

    suspend fun forget(scope: String, id: String): Boolean

    suspend fun clear(scope: String): Int

    suspend fun propose(scope: String, change: MemoryChange): MemoryChange

    suspend fun pending(scope: String): List<MemoryChange>

    suspend fun confirm(
        scope: String,
        changeId: String,
        turnId: String,
        conversationId: String? = null,
    ): MemoryRecord?

    companion object {
        // The clock defaults to Clock.systemUTC(); passing another Clock, such as a fixed one,
        // changes the time source the store is built with.
        fun inMemory(clock: Clock = Clock.systemUTC()): MemoryStore = InMemoryMemoryStore(clock)
    }
}
