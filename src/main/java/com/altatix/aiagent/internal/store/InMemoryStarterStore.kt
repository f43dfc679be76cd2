/*
 * Caches starter sets in memory per scope and bucket, each paired with an expiry instant taken
 * from the injected clock at save time; load drops and hides entries whose expiry has been
 * reached.
 */
package com.altatix.aiagent.internal.store

import com.altatix.aiagent.suggestion.StarterSet
import com.altatix.aiagent.suggestion.StarterStore
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

public class InMemoryStarterStore(
    private val clock: Clock,
) : StarterStore {
    private val sets = ConcurrentHashMap<Pair<String, String>, Pair<StarterSet, Instant>>()

    override suspend fun save(
        scope: String,
        set: StarterSet,
        ttl: Duration,
    ) {
        sets[scope to set.bucket] = set to clock.instant().plus(ttl)
    }

    override suspend fun load(
        scope: String,
        bucket: String,
    ): StarterSet? {
        val entry = sets[scope to bucket] ?: return null
        // An entry expiring exactly now counts as expired; the two-argument remove leaves a
        // replacement saved concurrently in place.
        if (!entry.second.isAfter(clock.instant())) {
            sets.remove(scope to bucket, entry)
            return null
        }
        return entry.first
    }
}
