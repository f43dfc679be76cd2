/*
 * Gives an optional user, tenant and attributes for a turn. ANONYMOUS is the instance with every
 * default.
 */
package com.altatix.aiagent.turn

data class AgentScope(
    val userId: String? = null,
    val tenantId: String? = null,
    val attributes: Map<String, String> = emptyMap(),
) {
    companion object {
        val ANONYMOUS: AgentScope = AgentScope()
    }
}
