package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.execution.TurnInput
import com.altatix.aiagent.internal.skill.SurfaceCompiler
import com.altatix.aiagent.internal.tool.SearchToolSelector
import com.altatix.aiagent.model.RouteRequest
import com.altatix.aiagent.tool.ToolSelectionContext
import com.altatix.aiagent.turn.TurnContext
import java.util.concurrent.CancellationException

internal class TurnStarter(
    private val config: AgentConfig,
    private val compiler: SurfaceCompiler,
    private val events: AgentEvents,
) {
    // Returns the names to withhold, plus whether any are native-deferred
    private suspend fun firstCut(
        turn: TurnContext,
        withheld: List<String>,
        input: TurnInput,
    ): Pair<List<String>, Boolean> {
        val search = config.toolSearch ?: return unselected(turn, withheld) to false
        val custom = config.toolSelector is SearchToolSelector
        val cut = if (custom) deferAll(turn, withheld, search) else unselected(turn, withheld)
        return when {
            cut.isNotEmpty() -> {
                val native =
                    try {
                        // Resolves the route the main call would take with the cut applied, then
                        // asks that client whether it defers tools itself.
                        val surface = compiler.compile(turn.activeSkills, withheld + cut, cut, null, true)
                        val route =
                            config.router.resolve(
                                RouteRequest("main", surface.tools.size, input.scope, input.model),
                            )
                        route.client.supportsDeferredTools
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        LOGGER.warn(
                            "Turn {} cannot tell whether its model searches tools natively; it uses search_tools",
                            turn.turnId,
                            error,
                        )
                        false
                    }
                // A native-capable model keeps the cut as deferred. Otherwise a search selector
                // falls back to plain selection, and any other selector keeps its cut without
                // native deferral.
                if (native) cut to true else if (custom) unselected(turn, withheld) to false else cut to false
            }
            !custom -> cut to false
            // A search selector whose deferral found nothing falls back to plain selection
            else -> unselected(turn, withheld) to false
        }
    }

    private fun deferAll(
        turn: TurnContext,
        withheld: List<String>,
        search: ToolSearchSettings,
    ): List<String> {
        val deferable = config.tools.all.map { it.spec.name }.filterNot { it in withheld }
        val surface = compiler.compile(turn.activeSkills, withheld)
        val visible = surface.tools.count { config.tools.find(it.spec.name) != null }
        // Too few visible tools means no deferral; the empty result then falls back to plain
        // selection.
        if (visible < search.minCandidates) return emptyList()
        return deferable.filterNot { it in search.always }
    }

    private suspend fun unselected(
        turn: TurnContext,
        hidden: List<String>,
    ): List<String> {
        val selector = config.toolSelector ?: return emptyList()
        val connector = compiler.compile(turn.activeSkills, hidden)
        val candidates = connector.tools.filter { config.tools.find(it.spec.name) != null }.map { it.spec }
        if (candidates.isEmpty()) return emptyList()

        val started = System.nanoTime()
        val selected =
            try {
                val context =
                    ToolSelectionContext(turn, candidates, config.router) { route -> resolveClient(turn, route) }
                selector.select(context)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                null
            }
        // A failed selector withholds nothing and emits no event, so the turn keeps every
        // candidate.
        if (selected == null) return emptyList()

        val candidateNames = candidates.map { it.name }
        events.emit(
            AgentEvent.ToolsSelected(
                turn.conversationId,
                turn.turnId,
                candidateNames.filter { it in selected },
                candidateNames.size,
                (System.nanoTime() - started) / 1_000_000,
            ),
        )
        // Selected names that are not candidates are ignored.
        return candidateNames.filterNot { it in selected }
    }
}
