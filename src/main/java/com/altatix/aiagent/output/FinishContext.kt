package com.altatix.aiagent.output

import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelRoute
import com.altatix.aiagent.model.ModelRouter
import com.altatix.aiagent.model.RouteRequest
import com.altatix.aiagent.turn.TurnContext
import com.altatix.aiagent.turn.TurnResult

/**
 * Explicit access to turn-time resources for a [TurnFinisher] that needs a model. Models are
 * requested from the router; the client of each resolved route is passed through [observe].
 */
class FinishContext(
    val turn: TurnContext,
    val result: TurnResult,
    val outputs: List<TurnOutput>,
    private val router: ModelRouter,
    private val observe: (ModelRoute) -> ModelClient = { it.client },
) {
    /** Resolve a router-selected model for [purpose], optionally pinned via [model]. */
    fun route(
        purpose: String,
        model: String? = null,
    ): ModelRoute {
        // The scope always comes from the turn, so a finisher can pick the purpose and optionally
        // a model, but never the scope.
        val route = router.resolve(RouteRequest(purpose = purpose, scope = turn.scope, model = model))
        // Only the client is swapped for whatever observe returns; the copy keeps every other
        // route field. By default observe returns the route's own client.
        return route.copy(client = observe(route))
    }

    /** Convenience for [route]'s [ModelRoute.client]. */
    fun model(
        purpose: String,
        model: String? = null,
    ): ModelClient = route(purpose, model).client
}
