package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.tool.ToolResult

/**
 * Runs the given tool execution and returns its result unchanged.
 *
 * @param execute the inner execution.
 * @return the [ToolResult] produced by [execute].
 */
internal suspend fun ToolStepRunner.runToolResult(execute: suspend () -> ToolResult): ToolResult =
    execute()
