package com.altatix.aiagent.internal.model

import com.altatix.aiagent.model.ModelRoute
import com.altatix.aiagent.model.ModelRouter
import com.altatix.aiagent.model.Models
import com.altatix.aiagent.model.RouteRequest
import java.util.concurrent.ConcurrentHashMap

internal class DefaultModelRouter(
    private val routes: Map<String, ModelRoute>,
    private val purposes: Map<String, String>,
    private val defaultRoute: String,
) : ModelRouter {

    /** Cache so an ad-hoc `provider:model` id validates once, then resolves to one shared route. */
    private val adHoc = ConcurrentHashMap<String, ModelRoute>()

    /**
     * Configured names win. A rejected id throws inside computeIfAbsent, so nothing is cached and
     * it fails again on each call.
     */
    private fun requested(model: String): ModelRoute = routes[model] ?: adHoc.computeIfAbsent(model) {
        require(':' in model) {
            "Unknown model route '$model'. Use one of ${routes.keys.joinToString()} or a 'provider:model' id."
        }
        ModelRoute(model, Models.of(model))
    }

    override fun explicitlyRoutes(purpose: String): Boolean = purposes.containsKey(purpose) || purpose in routes

    override fun resolve(request: RouteRequest): ModelRoute {
        // An explicit model skips purpose mapping and the maxTools overflow check.
        request.model?.let { return requested(it) }

        // Purpose mapping first, then a route named like the purpose, then the default.
        var route = routes.getValue(
            purposes[request.purpose] ?: request.purpose.takeIf { it in routes } ?: defaultRoute,
        )
        // A route names how many tools it can serve (maxTools). When the
        // offered tools do not fit, escalate along the overflow chain.
        val seen = mutableSetOf(route.name)
        while (request.toolCount > route.maxTools) {
            val next = route.overflowRoute ?: error(
                "Route '${route.name}' accepts ${route.maxTools} tools but " +
                    "${request.toolCount} were offered and no overflow route is configured",
            )
            // Seen starts with the first route, so a -> b -> a fails at 'a'.
            check(seen.add(next)) { "Overflow routes form a cycle at '$next'" }
            route = routes.getValue(next)
        }
        return route
    }
}
