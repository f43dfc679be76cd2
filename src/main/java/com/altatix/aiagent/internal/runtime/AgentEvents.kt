/*
 * Delivers agent events to listeners fixed at construction and to per-turn subscribers keyed by
 * turn id. emit calls the fixed listeners first, then that turn's subscribers, and skips past
 * non-fatal listener failures; subscribe returns a handle whose close removes the listener and
 * drops the turn's entry once it is empty.
 */
package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.event.AgentEventListener
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class AgentEvents(
  private val listeners: List<AgentEventListener> = emptyList(),
) {
  private val subscribers = ConcurrentHashMap<String, CopyOnWriteArrayList<AgentEventListener>>()

  fun hasListeners(turnId: String): Boolean = listeners.isNotEmpty() || subscribers[turnId]?.isNotEmpty() == true

  suspend fun emit(event: AgentEvent) {
    (listeners + subscribers[event.turnId].orEmpty()).forEach { listener ->
      try {
        listener.onEvent(event)
      } catch (exception: CancellationException) {
        // A listener's cancellation is rethrown only if this coroutine is itself cancelled;
        // otherwise delivery continues.
        currentCoroutineContext().ensureActive()
      } catch (error: Throwable) {
        if (!Failures.isFatal(error)) {
          // Non-fatal listener failures are ignored so the remaining listeners still run.
        } else {
          throw error
        }
      }
    }
  }

  fun subscribe(turnId: String, listener: AgentEventListener): AutoCloseable {
    subscribers.computeIfAbsent(turnId) { CopyOnWriteArrayList() }.add(listener)

    return AutoCloseable {
      subscribers.computeIfPresent(turnId) { _, listeners ->
        listeners.remove(listener)
        // Returning null removes the turn's key, so hasListeners then reports false for it.
        listeners.takeIf { it.isNotEmpty() }
      }
    }
  }
}
