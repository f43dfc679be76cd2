package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.tool.AgentTool
import com.altatix.aiagent.tool.ToolContext
import com.altatix.aiagent.tool.ToolResult

/**
 * Runs the tool body with the given context and returns its result unchanged.
 *
 * @param tool the tool to run.
 * @param context the per-call [ToolContext] forwarded to [AgentTool.execute].
 * @return the [ToolResult] produced by the tool.
 */
internal suspend fun ToolStepRunner.executeAgentTool(tool: AgentTool, context: ToolContext): ToolResult =
    tool.execute(context)
