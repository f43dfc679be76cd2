package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.execution.ToolStepInput
import com.altatix.aiagent.execution.ToolStepOutput

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Executes one resolved tool-step batch.
 *
 * Every step in the batch runs concurrently; the outputs are returned in input order once all
 * of them have finished.
 */
internal suspend fun ToolStepRunner.executeToolBatch(batch: List<ToolStepInput>): List<ToolStepOutput> =
    coroutineScope { batch.map { input -> async { executeTool(input) } }.awaitAll() }
