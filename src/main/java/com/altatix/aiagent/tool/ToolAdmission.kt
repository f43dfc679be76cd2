/*
 * Suspending check that decides, from the call context and tool spec, whether a call is admitted.
 */
package com.altatix.aiagent.tool

interface ToolAdmission {
    suspend fun admit(
        context: ToolContext,
        spec: ToolSpec,
    ): AdmissionDecision
}
