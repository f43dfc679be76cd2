package com.altatix.aiagent.model

import com.altatix.aiagent.AgentDsl
import com.altatix.aiagent.internal.model.DefaultModelRouter

/**
 * Picks which model a request runs on.
 */
interface ModelRouter {

    /** Resolves the route for one model call. */
    fun resolve(request: RouteRequest): ModelRoute

    /**
     * Whether [purpose] has a route of its own.
     */
    fun explicitlyRoutes(purpose: String): Boolean = false

    companion object {
        /** Builds a router from named routes. */
        fun builder(): Builder = Builder()

        /** A router with a single route named `main`. */
        fun single(client: ModelClient): ModelRouter = builder().route(ModelPurpose.MAIN, client).build()
    }

    @AgentDsl
    class Builder {
        /**
         * Insertion order is kept, so build() can take the first route added as the default.
         */
        private val routes = LinkedHashMap<String, ModelRoute>()
        private val purposes = LinkedHashMap<String, String>()

        /** Adds a route, referenced by [ModelRoute.name]. Route names are unique within a router. */
        fun route(route: ModelRoute): Builder {
            // put returns any route already stored under this name, so a non-null result means the
            // name is taken.
            require(routes.put(route.name, route) == null) { "Duplicate model route '${route.name}'" }
            return this
        }

        fun route(name: String, client: ModelClient): Builder =
            route(ModelRoute(name, client))

        /**
         * Adds a route by model id, resolved through [Models.of].
         */
        fun route(name: String, modelId: String, configure: ModelOptions.() -> Unit = {}): Builder =
            route(ModelRoute(name, Models.of(modelId, configure)))

        /** Names the route used for calls tagged [purpose]. */
        fun purpose(purpose: String, routeName: String): Builder {
            // A later call for the same purpose replaces the earlier route name.
            purposes[purpose] = routeName
            return this
        }

        /**
         * Builds the router. The first route added is the default.
         *
         * Throws if a purpose or overflow edge points at a route that does not
         * exist, or if no routes were added.
         */
        fun build(): ModelRouter {
            require(routes.isNotEmpty()) { "A model router needs at least one route" }
            // Purpose targets and overflow targets must both name added routes, so a bad name
            // fails at build time.
            val unknown = purposes.values + routes.values.mapNotNull { it.overflowRoute }
            unknown.filterNot { it in routes }.let {
                // One missing name can appear several times, so it is listed once.
                require(it.isEmpty()) { "Unknown model route(s): ${it.distinct().joinToString()}" }
            }
            // toMap copies, so later builder calls do not change the built router.
            return DefaultModelRouter(
                routes.toMap(),
                purposes.toMap(),
                routes.keys.first(),
            )
        }
    }
}
