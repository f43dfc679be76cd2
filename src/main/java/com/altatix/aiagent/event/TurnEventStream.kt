package com.altatix.aiagent.event

import com.altatix.aiagent.internal.event.InMemoryTurnEventStream
import java.time.Clock
import java.time.Duration

/**
 * A per-turn log of committed [AgentEvent]s.
 *
 * Each event is stored at a per-`(conversationId, turnId)` [StreamedEvent.offset].
 * A consumer keeps polling [read] with its own cursor to resume a turn.
 */
interface TurnEventStream {
    /**
     * Appends a committed [event] and returns its assigned offset.
     */
    suspend fun append(event: AgentEvent): Long

    /**
     * Returns up to [limit] committed events for ([conversationId], [turnId]) with offsets
     * after [after].
     *
     * [wait] bounds how long an implementation may wait for new events.
     */
    suspend fun read(
        conversationId: String,
        turnId: String,
        after: Long,
        limit: Int = 256,
        wait: Duration = Duration.ZERO,
    ): List<StreamedEvent>

    /**
     * Returns the completion offset for ([conversationId], [turnId]), or `null` when the
     * implementation does not track one.
     */
    suspend fun completionOffset(conversationId: String, turnId: String): Long? = null

    /**
     * Retention bounds for a turn's events.
     *
     * @property running how long events are kept while a turn is running.
     * @property afterCompletion how long events are kept after the turn completes.
     * @property maxEventsPerTurn a per-turn event-count cap.
     * @property offsets how long a turn's offset record is kept. Defaults to one day.
     */
    data class Retention(
        val running: Duration = Duration.ofHours(1),
        val afterCompletion: Duration = Duration.ofMinutes(5),
        val maxEventsPerTurn: Int = 10_000,
        val offsets: Duration = Duration.ofDays(1),
    ) {
        /**
         * Zero, negative or non-positive bounds fail construction with IllegalArgumentException,
         * so every Retention in use holds strictly positive limits.
         */
        init {
            require(!running.isNegative && !running.isZero) { "running retention must be positive" }
            require(!afterCompletion.isNegative && !afterCompletion.isZero) { "afterCompletion retention must be positive" }
            require(maxEventsPerTurn > 0) { "maxEventsPerTurn must be positive" }
            // keepOffsets takes the longest duration. Offsets of 1 hour with running 2 hours keeps
            // offset records 2 hours, never shorter than events.
            require(!offsets.isNegative && !offsets.isZero) { "offsets retention must be positive" }
        }

        /** The longest of [offsets], [running] and [afterCompletion]. */
        val keepOffsets: Duration
            get() = maxOf(offsets, running, afterCompletion)
    }

    /**
     * The inMemory default keeps events 30 minutes while running and 2 minutes after completion,
     * capped at 10,000 per turn. keepOffsets = max(1 day, 30 min, 2 min) = 1 day.
     */
    companion object {
        /** A fresh in-memory stream. */
        fun inMemory(
            retention: Retention = Retention(Duration.ofMinutes(30), Duration.ofMinutes(2)),
            clock: Clock = Clock.systemUTC(),
        ): TurnEventStream = InMemoryTurnEventStream(retention, clock)
    }
}
