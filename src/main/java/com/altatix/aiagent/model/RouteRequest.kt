package com.altatix.aiagent.model

import com.altatix.aiagent.turn.AgentScope

/** Signals a router may consider when selecting a [ModelRoute]. */
data class RouteRequest(val purpose: String, val toolCount: Int = 0, val scope: AgentScope = AgentScope.ANONYMOUS, val model: String? = null)
