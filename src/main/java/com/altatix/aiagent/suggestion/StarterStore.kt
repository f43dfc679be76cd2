package com.altatix.aiagent.suggestion

import com.altatix.aiagent.internal.store.InMemoryStarterStore
import java.time.Clock
import java.time.Duration

/** Persistence for [StarterSet]s, keyed by scope then bucket. */
interface StarterStore {
    suspend fun save(scope: String, set: StarterSet, ttl: Duration)

    /**
     * Null means no set is held for this scope and bucket.
     */
    suspend fun load(scope: String, bucket: String): StarterSet?

    companion object {
        /** Process-local store driven by [clock]. */
        fun inMemory(clock: Clock = Clock.systemUTC()): StarterStore = InMemoryStarterStore(clock)
    }
}
