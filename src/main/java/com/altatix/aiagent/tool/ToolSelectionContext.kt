package com.altatix.aiagent.tool

import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelPurpose
import com.altatix.aiagent.model.ModelRoute
import com.altatix.aiagent.model.ModelRouter
import com.altatix.aiagent.model.RouteRequest
import com.altatix.aiagent.turn.TurnContext

/** Immutable inputs for one turn-scoped tool-selection call. */
class ToolSelectionContext(
    val turn: TurnContext,
    val candidates: List<ToolSpec>,
    private val router: ModelRouter,
    private val observe: (ModelRoute) -> ModelClient = { it.client },
) {
    /** Resolve the chat model that should run selection. */
    fun model(purpose: String = ModelPurpose.TOOL_SELECTION, model: String? = null): ModelClient =
        observe(router.resolve(RouteRequest(purpose, scope = turn.scope, model = model)))
}
