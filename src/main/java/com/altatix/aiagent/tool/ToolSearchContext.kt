package com.altatix.aiagent.tool

import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelPurpose
import com.altatix.aiagent.turn.TurnContext

/** One tool-search request. [models] resolves purpose-qualified model requests. */
class ToolSearchContext(
    val query: String?,
    val turn: TurnContext,
    val candidates: List<ToolSpec>,
    val limit: Int,
    private val models: (purpose: String, model: String?) -> ModelClient,
) {
    /** Acquire a model for [purpose]. */
    fun model(purpose: String = ModelPurpose.TOOL_SELECTION, model: String? = null): ModelClient = models(purpose, model)
}
