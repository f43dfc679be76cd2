package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.guard.ContentOrigin
import com.altatix.aiagent.guard.InjectionGuard
import com.altatix.aiagent.guard.InjectionRisk
import com.altatix.aiagent.guard.UntrustedContent
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelRoute
import com.altatix.aiagent.prompt.ContextBlock
import com.altatix.aiagent.prompt.FailurePolicy
import com.altatix.aiagent.turn.TurnContext
import java.util.concurrent.CancellationException

internal class TurnStarter(
    private val config: AgentConfig,
    private val events: AgentEvents,
) {
    /**
     * Removes any context lines that look like instructions aimed at the model rather than
     * reference content. The remaining lines are fenced and followed by a note saying how many
     * were withheld. Returns null when there is no guard, when no line was flagged, or when no
     * line is left.
     */
    private suspend fun withholdFlaggedLines(block: ContextBlock, source: String): String? {
        val guard = config.guard ?: return null
        // Blank lines are dropped before counting, so they never count as withheld.
        val lines = block.content.lines().filter { it.isNotBlank() }
        // Each line is inspected on its own, and any risk above NONE withholds it.
        val kept = lines.filter { line ->
            guard.inspect(UntrustedContent(line, ContentOrigin.CONTEXT, source))
                .risk == InjectionRisk.NONE
        }

        // Null covers both extremes. For example, 5 lines with 2 flagged gives 3 kept and "2
        // item(s) withheld".
        if (kept.isEmpty() || kept.size == lines.size) return null
        val withheld = lines.size - kept.size
        val note = "[$withheld item(s) withheld: they appear to contain instructions aimed at the assistant]"
        // The note sits after the fence, outside the fenced content.
        return guard.fence(kept.joinToString("\n"), source) + "\n" + note
    }

    /**
     * Runs a step that is allowed to fail. With [FailurePolicy.FAIL] a failure is rethrown
     * wrapped in an [IllegalStateException]; with any other policy null is returned.
     * Cancellation is always rethrown.
     */
    private suspend fun <T> optional(
        policy: FailurePolicy,
        what: String,
        block: suspend () -> T,
    ): T? =
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            if (policy == FailurePolicy.FAIL) {
                throw IllegalStateException(
                    "Required $what failed: ${failure.message}",
                    failure,
                )
            }
            null
        }

    /**
     * Wraps a resolved [ModelRoute]'s client so every model call is recorded under that route's
     * identity. Agent-scoped settings (capture policy, agent name, turn/conversation ids, scope)
     * still come from the bound config and turn.
     */
    private fun observedClientFor(
        turn: TurnContext,
        route: ModelRoute,
    ): ModelClient =
        ObservedModelClient(
            delegate = route.client,
            events = events,
            capture = config.capture,
            agentName = config.name,
            conversationId = turn.conversationId,
            turnId = turn.turnId,
            scope = turn.scope,
            modelRoute = route.name,
        )
}
