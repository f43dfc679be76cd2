/*
 * Keeps each turn's events in a map keyed by conversation and turn, numbering them with a per-turn
 * offset and trimming them by count and by age. append and read share the mutex-guarded map and
 * the appends counter: append bumps the counter after each write, and read rechecks the log
 * whenever the counter has changed. Expired entries are removed lazily, by live on access and by
 * sweep from append.
 */
package com.altatix.aiagent.internal.event

import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.event.StreamedEvent
import com.altatix.aiagent.event.TurnEventStream
import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * In-memory [TurnEventStream]. Append-only log per turn, guarded by a
 * [Mutex]; [read] long-polls by awaiting a change signal published after every append.
 */
internal class InMemoryTurnEventStream(
  private val retention: TurnEventStream.Retention,
  private val clock: Clock,
) : TurnEventStream {

  private class TurnLog {
    // Retained events, oldest first; trimmed to the retention's per-turn maximum.
    val events = ArrayDeque<StreamedEvent>()
    /**
     * Keeps counting after events are trimmed or cleared, so offsets stay unique while the log
     * lives; a log recreated after expiry restarts at 1.
     */
    var sequence: Long = 0
    /**
     * Offset of the first TurnCompleted only; later ones are ignored.
     */
    var completion: Long? = null
    /**
     * Past this instant the events are cleared, while sequence and completion survive until
     * expiresAt.
     */
    var eventsExpireAt: Instant = Instant.MAX
    var expiresAt: Instant = Instant.MAX
  }

  private val mutex = Mutex()
  private val logs = HashMap<String, TurnLog>()
  private var nextSweep: Instant = Instant.MIN

  /** Monotonic append counter; readers await a change to wake (a conflated wake signal). */
  private val appends = MutableStateFlow(0L)

  override suspend fun append(event: AgentEvent): Long = mutex.withLock {
    val now = clock.instant()
    sweep(now)
    val log = key(event.conversationId, event.turnId).let { k -> live(k, now) ?: TurnLog().also { logs[k] = it } }
    val offset = ++log.sequence
    log.events.addLast(StreamedEvent(offset, event))
    while (log.events.size > retention.maxEventsPerTurn) log.events.removeFirst()
    if (event is AgentEvent.TurnCompleted && log.completion == null) log.completion = offset
    // Each append pushes both deadlines forward from now, so an active turn never expires.
    log.eventsExpireAt = now.plus(if (log.completion == null) retention.running else retention.afterCompletion)
    log.expiresAt = now.plus(retention.keepOffsets)
    appends.value = appends.value + 1
    offset
  }

  override suspend fun read(
    conversationId: String,
    turnId: String,
    after: Long,
    limit: Int,
    wait: Duration,
  ): List<StreamedEvent> {
    require(limit > 0) { "limit must be positive" }
    val key = key(conversationId, turnId)
    val deadline = System.nanoTime() + wait.coerceIn(Duration.ZERO, MAX_WAIT).toNanos()
    while (true) {
      // Taken before locking, so an append landing between the check and the wait still differs
      // from seen and ends the wait at once.
      val seen = appends.value
      val available = mutex.withLock {
        live(key, clock.instant())?.events?.filter { it.offset > after }?.take(limit).orEmpty()
      }
      val remaining = deadline - System.nanoTime()
      if (available.isNotEmpty() || remaining <= 0) return available
      // Rounds up to whole milliseconds, e.g. 1_500_000 ns becomes 2 ms, so a sub-millisecond
      // remainder still waits instead of timing out at zero.
      val waitMs = (remaining + 999_999) / 1_000_000
      if (withTimeoutOrNull(waitMs) { appends.first { it != seen } } == null) return emptyList()
    }
  }

  override suspend fun completionOffset(conversationId: String, turnId: String): Long? = mutex.withLock {
    live(key(conversationId, turnId), clock.instant())?.completion
  }

  internal suspend fun trackedTurns(): Int = mutex.withLock { logs.size }

  private fun live(key: String, now: Instant): TurnLog? {
    val log = logs[key] ?: return null
    if (!log.expiresAt.isAfter(now)) {
      logs.remove(key)
      return null
    }
    if (!log.eventsExpireAt.isAfter(now)) log.events.clear()
    return log
  }

  private fun sweep(now: Instant) {
    if (now.isBefore(nextSweep)) return
    // Limits full scans to one per second of clock time.
    nextSweep = now.plusSeconds(1)
    logs.values.removeIf { !it.expiresAt.isAfter(now) }
    logs.values.forEach { if (!it.eventsExpireAt.isAfter(now)) it.events.clear() }
  }

  /**
   * The NUL separator keeps distinct id pairs from joining into the same key.
   */
  private fun key(conversationId: String, turnId: String): String = "$conversationId\u0000$turnId"

  private companion object {
    /** Upper bound on `wait`, so its conversion to nanoseconds cannot overflow. */
    val MAX_WAIT: Duration = Duration.ofDays(1)
  }
}
