/*
 * Stores each event that has a non-blank turn id in the turn's stream, in its client-redacted
 * form, so replays match live output.
 */
package com.altatix.aiagent.internal.event

import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.event.AgentEventListener
import com.altatix.aiagent.event.TurnEventStream

internal class TurnEventRecorder(
    private val stream: TurnEventStream,
) : AgentEventListener {
    override suspend fun onEvent(event: AgentEvent) {
        if (event.turnId.isBlank()) return  // events without a turn id are not recorded
        stream.append(AgentEventSse.forClient(event))
    }
}
