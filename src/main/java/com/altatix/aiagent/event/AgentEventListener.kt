package com.altatix.aiagent.event

/**
 * A listener for typed [AgentEvent]s.
 */
public fun interface AgentEventListener {
    /**
     * Suspending, so an implementation can await work without blocking a thread.
     */
    public suspend fun onEvent(event: AgentEvent)
}
