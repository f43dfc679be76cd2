/*
 * Implements AgentSteps by passing each of its five steps to a helper built from the same
 * AgentConfig. The starter, inference step and tool runner share one SurfaceCompiler, while the
 * completer and compaction step take only the config. All helpers are built once per engine and
 * reused on every call.
 */
package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.execution.AgentSteps
import com.altatix.aiagent.execution.BeginTurnOutput
import com.altatix.aiagent.execution.CompactInput
import com.altatix.aiagent.execution.CompactOutput
import com.altatix.aiagent.execution.CompleteTurnInput
import com.altatix.aiagent.execution.InferInput
import com.altatix.aiagent.execution.InferOutput
import com.altatix.aiagent.execution.ToolStepInput
import com.altatix.aiagent.execution.ToolStepOutput
import com.altatix.aiagent.execution.TurnInput
import com.altatix.aiagent.internal.skill.SurfaceCompiler
import com.altatix.aiagent.turn.TurnResult

internal class AgentEngine(config: AgentConfig) : AgentSteps {

    /**
     * The third argument is true only when toolSearch settings are present, so the config's
     * nullable field switches tool search on for the compiler.
     */
    private val compiler = SurfaceCompiler(config.tools, config.catalog, config.toolSearch != null)
    /**
     * The starter, the inference step and the tool runner get the same compiler object, so any
     * state it holds is shared across beginTurn, infer and executeTools.
     */
    private val starter = TurnStarter(config, compiler)
    private val inference = InferenceStep(config, compiler)
    private val tools = ToolStepRunner(config, compiler)
    private val completer = TurnCompleter(config)
    private val compaction = CompactionStep(config)

    override suspend fun beginTurn(input: TurnInput): BeginTurnOutput = starter.beginTurn(input)

    override suspend fun infer(input: InferInput): InferOutput = inference.infer(input)

    override suspend fun executeTools(batch: List<ToolStepInput>): List<ToolStepOutput> = tools.executeTools(batch)

    override suspend fun completeTurn(input: CompleteTurnInput): TurnResult = completer.completeTurn(input)

    override suspend fun compact(input: CompactInput): CompactOutput = compaction.compact(input)
}
