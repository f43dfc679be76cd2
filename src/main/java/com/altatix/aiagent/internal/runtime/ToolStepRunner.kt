/*
 * Settles one step's tool calls against a receipt store keyed by an operation id, so a call that
 * already has a completed receipt is replayed from it and not executed again. executeTools fans a
 * batch out to executeTool. executeTool loads the turn, the assistant message and the call, claims
 * a receipt, and then replays, refuses, runs, or waits on an earlier in-flight attempt. It appends
 * the chosen receipt's model view as a ToolMessage entry and emits the completion events. run
 * applies directives, availability, argument, quarantine and admission checks before invoking the
 * tool under an optional timeout, and screen clips and screens the output. searchTools handles
 * SearchToolsTool, and its activateTools list is filtered again by unlockable.
 */
package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.execution.ToolDirective
import com.altatix.aiagent.execution.ToolStepInput
import com.altatix.aiagent.execution.ToolStepOutput
import com.altatix.aiagent.guard.ContentOrigin
import com.altatix.aiagent.guard.InjectionRisk
import com.altatix.aiagent.guard.UntrustedContent
import com.altatix.aiagent.internal.TurnIds
import com.altatix.aiagent.internal.skill.SurfaceCompiler
import com.altatix.aiagent.internal.tool.SearchToolsTool
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.message.ToolCall
import com.altatix.aiagent.message.ToolMessage
import com.altatix.aiagent.model.RouteRequest
import com.altatix.aiagent.store.ConversationEntry
import com.altatix.aiagent.store.ReceiptClaim
import com.altatix.aiagent.store.ToolReceipt
import com.altatix.aiagent.store.TurnRecord
import com.altatix.aiagent.telemetry.ContentCapture
import com.altatix.aiagent.tool.AdmissionDecision
import com.altatix.aiagent.tool.AgentTool
import com.altatix.aiagent.tool.ToolContext
import com.altatix.aiagent.tool.ToolRefusedException
import com.altatix.aiagent.tool.ToolResult
import com.altatix.aiagent.tool.ToolSearchContext
import com.altatix.aiagent.tool.ToolSpec
import com.altatix.aiagent.tool.ToolStatus
import com.altatix.aiagent.turn.TurnContext
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Executes one batch of tool calls and turns each outcome into the turn's transcript entry.
 *
 * The job is to honour the receipt discipline, for any tool: no call already settled is run again.
 */
internal class ToolStepRunner(
    private val config: AgentConfig,
    private val compiler: SurfaceCompiler,
) {
    private val store = config.conversations
    private val events = config.events
    /**
     * Used only to parse each call's raw argument string into a JSON tree.
     */
    private val mapper = ObjectMapper()

    /** Run a single call inline, or the batch concurrently (structured: the caller's cancellation reaches every child), and map results back in call order. */
    suspend fun executeTools(batch: List<ToolStepInput>): List<ToolStepOutput> {
        if (batch.size == 1) return listOf(executeTool(batch.single()))
        // Inside coroutineScope, an exception thrown by one child cancels its siblings and
        // propagates to the caller.
        return coroutineScope {
            batch.map { input -> async { executeTool(input) } }.awaitAll()
        }
    }

    /**
     * Throws through error() if the assistant entry or the call id cannot be found. A fatal
     * throwable captured by run is rethrown only after its receipt has been completed, and before
     * any transcript entry is appended.
     */
    suspend fun executeTool(input: ToolStepInput): ToolStepOutput {
        val conversationId = input.conversationId
        val turnId = input.turnId
        val turn = store.runningTurn(conversationId, turnId)
        val assistant =
            store.entry(conversationId, input.assistantEntryId)?.message as? AssistantMessage
                ?: error("Assistant entry ${input.assistantEntryId} not found")
        val call =
            assistant.toolCalls.firstOrNull { it.id == input.callId }
                ?: error("Tool call ${input.callId} not found in ${input.assistantEntryId}")
        // The receipt store's begin, find and complete are all keyed by this id.
        val operationId = TurnIds.operation(turnId, turn.userEntryId, input.iteration, call.id)
        // May be null for an unrecognised name. run turns that into a failed result, and the
        // InFlight branch treats a null tool as safe to re-run.
        val tool = compiler.findTool(call.name)
        // Passed to begin together with the operation id. The Mismatch branch covers an id that is
        // already bound to a different call.
        val digest = call.argumentsDigest()

        // When IO capture is off, the arguments and the model view are sent as null in both tool
        // events.
        val captureIo = config.capture.includes(ContentCapture.IO)
        events.emit(
            AgentEvent.ToolCallStarted(
                conversationId,
                turnId,
                call.id,
                call.name,
                input.iteration,
                if (captureIo) call.arguments else null,
            ),
        )
        // Timing starts before the receipt claim, so durationMs also covers replays and any wait
        // on an in-flight attempt.
        val started = System.nanoTime()
        // Both are written from inside the nested record function and the search-usage callback,
        // because run returns only an Outcome.
        var fatal: Throwable? = null
        var searchUsage: TokenUsage? = null

        // Saves the outcome's fatal throwable and attaches any search usage before completing. It
        // is used only when this attempt produces the result, so replayed receipts keep their
        // stored usage.
        suspend fun record(outcome: Outcome): ToolReceipt {
            fatal = outcome.fatal
            return config.receipts.complete(receipt(input, operationId, call, digest, outcome).copy(usage = searchUsage))
        }

        val receipt =
            when (val claim = config.receipts.begin(operationId, call.name, digest)) {
                is ReceiptClaim.Completed -> {
                    // The tool is not invoked, fatal stays null, and the stored result is marked
                    // as a replay.
                    claim.receipt.copy(replayed = true)
                }

                // The refusal receipt is built here but never passed to complete, so the store
                // keeps its existing binding for the id.
                ReceiptClaim.Mismatch -> {
                    receipt(
                        input,
                        operationId,
                        call,
                        digest,
                        engine(ToolResult.refused("This operation id is already bound to a different call. Nothing was executed.")),
                    )
                }

                // This attempt owns the claim and records whatever run produces.
                ReceiptClaim.Started -> {
                    record(run(input, turn, call, tool, operationId) { searchUsage = it })
                }

                // Another attempt has begun this operation but has not completed it.
                ReceiptClaim.InFlight -> {
                    if (tool == null || tool.spec.idempotent) {
                        // re-executing is harmless: idempotent, or it will not run at all
                        record(run(input, turn, call, tool, operationId) { searchUsage = it })
                    } else {
                        // For a non-idempotent tool, waits up to the in-flight grace period for
                        // the other attempt's receipt. If none appears, it records an unknown
                        // result instead of running the tool a second time.
                        awaitReceipt(operationId, turn)?.copy(replayed = true)
                            ?: record(
                                engine(
                                    ToolResult.unknown(
                                        "An earlier attempt of this call was interrupted before its outcome was recorded. It may or may not have taken effect.",
                                    ),
                                ),
                            )
                    }
                }
            }

        // A fatal throwable saved inside the outcome re-raises here, exactly once (never on a replayed call).
        fatal?.let { throw it }

        // The entry text is the receipt's model view, which is the clipped and possibly screened
        // text, not the raw result.
        val entry =
            store.append(
                ConversationEntry(
                    id = TurnIds.toolEntry(turnId, input.iteration, call.id),
                    conversationId = conversationId,
                    parentId = input.parentEntryId,
                    turnId = turnId,
                    message =
                        ToolMessage(
                            callId = call.id,
                            toolName = call.name,
                            text = receipt.modelView,
                            status = receipt.result.status,
                        ),
                    createdAt = config.clock.instant(),
                    flagged = receipt.risk.atLeast(InjectionRisk.SUSPICIOUS),
                ),
            )

        // Requested skills that the catalog does not know are dropped silently.
        val activated = receipt.result.activateSkills.filter { config.catalog.find(it) != null }
        // Unlock only tools this turn declared findable, within the remaining unlock room.
        val unlocked = unlockable(receipt.result.activateTools, turn, input)
        // Integer division truncates, for example 2_499_999 ns becomes 2 ms.
        val durationMs = (System.nanoTime() - started) / 1_000_000
        events.emit(
            AgentEvent.ToolCallCompleted(
                conversationId,
                turnId,
                call.id,
                call.name,
                receipt.result.status,
                durationMs,
                receipt.replayed,
                input.iteration,
                if (captureIo) receipt.modelView else null,
                if (captureIo) call.arguments else null,
                config.name,
                turn.scope,
            ),
        )
        if (activated.isNotEmpty()) events.emit(AgentEvent.SkillsActivated(conversationId, turnId, activated))
        for (output in receipt.result.outputs) events.emit(AgentEvent.OutputProduced(conversationId, turnId, call.id, output))

        // tainted uses the same SUSPICIOUS threshold as the entry's flagged field.
        return ToolStepOutput(
            callId = call.id,
            entryId = entry.id,
            status = receipt.result.status,
            activatedSkills = activated,
            tainted = receipt.risk.atLeast(InjectionRisk.SUSPICIOUS),
            stopTurn = receipt.result.stopTurn,
            hasOutputs = receipt.result.outputs.isNotEmpty(),
            activatedTools = unlocked,
            usage = receipt.usage,
        )
    }

    /** Canonical names of requested tools this turn may still unlock, capped by the remaining unlock room. */
    private fun unlockable(
        requested: List<String>,
        turn: TurnRecord,
        input: ToolStepInput,
    ): List<String> {
        // Example: maxUnlocked 5 with 3 already unlocked gives a room of 2. Requested names are
        // canonicalised and de-duplicated, names outside the turn's searchable set or already
        // unlocked are dropped, and at most 2 survive. Without toolSearch, the room is negative
        // and is coerced to 0, which returns an empty list.
        if (requested.isEmpty()) return emptyList()
        val room = (config.toolSearch?.maxUnlocked ?: 0) - input.unlockedTools.size
        val canonical = requested.mapNotNull { compiler.canonicalName(it) }.distinct()
        val fresh = canonical.filter { it in turn.searchableTools && it !in input.unlockedTools }
        return fresh.take(room.coerceAtLeast(0))
    }

    /**
     * Carries a result from run or screen into receipt(). replayed is set only on the REPLAY path,
     * and fatal only when run caught a fatal throwable.
     */
    private class Outcome(
        val result: ToolResult,
        val modelView: String,
        val risk: InjectionRisk,
        val replayed: Boolean = false,
        val fatal: Throwable? = null,
    )

    /**
     * Polls the store every 250 ms. It returns the receipt as soon as one exists, or null once the
     * deadline passes or a stop is requested. The stop flag is re-read from the stored turn after
     * each wait. Example: a one-second grace allows roughly five lookups.
     */
    private suspend fun awaitReceipt(
        operationId: String,
        turn: TurnRecord,
    ): ToolReceipt? {
        val deadline = System.nanoTime() + config.limits.inFlightGrace.toNanos()
        var stopRequested = turn.stopRequestedAt != null
        while (true) {
            // The lookup comes before the stop and deadline test, so a receipt that already exists
            // is returned even when a stop was requested.
            config.receipts.find(operationId)?.let { return it }
            if (stopRequested || System.nanoTime() >= deadline) return null
            delay(250.milliseconds)
            stopRequested = store.findTurn(turn.conversationId, turn.turnId)?.stopRequestedAt != null
        }
    }

    /**
     * Stamps completedAt with the current clock. Usage is not set here; record adds it.
     */
    private fun receipt(
        input: ToolStepInput,
        operationId: String,
        call: ToolCall,
        digest: String,
        outcome: Outcome,
    ): ToolReceipt =
        ToolReceipt(
            operationId = operationId,
            conversationId = input.conversationId,
            turnId = input.turnId,
            callId = call.id,
            toolName = call.name,
            argumentsDigest = digest,
            result = outcome.result,
            modelView = outcome.modelView,
            risk = outcome.risk,
            replayed = outcome.replayed,
            completedAt = config.clock.instant(),
        )

    /**
     * Results produced by the runner itself are rendered without clipping or screening and carry
     * no injection risk.
     */
    private fun engine(result: ToolResult) = Outcome(result, result.render(), InjectionRisk.NONE)

    /** Run one call. Run-time refusals downgrade to a non-success result the model can read and route around. */
    private suspend fun run(
        input: ToolStepInput,
        turn: TurnRecord,
        call: ToolCall,
        tool: AgentTool?,
        operationId: String,
        onSearchUsage: (TokenUsage) -> Unit,
    ): Outcome {
        // Reads the turn record loaded at the start of executeTool, so a stop requested after that
        // load is not seen here.
        if (turn.stopRequestedAt != null) return engine(ToolResult.refused("Skipped: the user stopped this request."))
        when (input.directive) {
            // Each skip directive returns a refusal without touching the tool.
            ToolDirective.SKIP_REPEATED -> return engine(
                ToolResult.refused("Skipped: this exact call was repeated too many times in this request without progress."),
            )

            ToolDirective.SKIP_BUDGET -> return engine(ToolResult.refused("Skipped: the tool-call budget for this request is exhausted."))

            ToolDirective.SKIP_STOPPED -> return engine(
                ToolResult.refused("Skipped: an earlier tool in this step asked to stop and report back."),
            )

            ToolDirective.REJECT_DUPLICATE -> return engine(
                ToolResult.refused("Duplicate call rejected: an identical call already succeeded in this request. Use that result."),
            )

            ToolDirective.REPLAY -> {
                // If the prior receipt cannot be found, the REPLAY branch falls through and the
                // call is executed normally.
                val prior = input.replayOfOperationId?.let { config.receipts.find(it) }
                if (prior != null) {
                    // stopTurn and the skill and tool activations are cleared, so a replayed
                    // result cannot stop the turn or unlock anything a second time.
                    return Outcome(
                        prior.result.copy(
                            stopTurn = false,
                            activateSkills = emptyList(),
                            activateTools = emptyList(),
                        ),
                        prior.modelView,
                        prior.risk,
                        replayed = true,
                    )
                }
            }

            ToolDirective.EXECUTE -> Unit
        }
        if (tool == null) {
            return engine(ToolResult.failed("Unknown tool '${call.name}'. Use only the tools declared for this step."))
        }
        val spec = tool.spec
        // The tool surface is recompiled from this step's active skills and unlocked tools. For
        // example, a skill requested earlier in the same step is not yet in input.activeSkills, so
        // its tools are refused here, with a hint to retry.
        if (!compiler.compile(input.activeSkills, turn.hiddenTools, turn.searchableTools, input.unlockedTools, turn.nativeSearch).offers(spec.name)) {
            return engine(
                ToolResult.refused(
                    "Tool '${spec.name}' is not available in the current configuration.",
                    "If it belongs to a skill you just requested, call it on your next step.",
                ),
            )
        }
        val arguments =
            try {
                mapper.readTree(call.arguments)!!
            } catch (exception: Exception) {
                // Only the first line of the parser's message is shown to the model.
                return engine(ToolResult.failed("Arguments are not valid JSON: ${exception.message?.lineSequence()?.firstOrNull()}"))
            }
        // Arrays and scalars are rejected even when they parse as valid JSON.
        if (!arguments.isObject) return engine(ToolResult.failed("Arguments must be a JSON object."))
        // Marker left in place of arguments that could not be parsed as a complete object.
        if (arguments.has(EngineMarkers.INVALID_ARGUMENTS)) {
            return engine(
                ToolResult.failed("The arguments were not a valid JSON object (possibly cut off). Call the tool again with complete JSON."),
            )
        }

        // State-changing tools are quarantined once the request has read content flagged as injected instructions.
        val guard = config.guard
        // All three conditions must hold. With no guard configured, quarantine never applies.
        if (input.tainted && spec.effect.consequential && guard?.policy?.quarantineConsequentialTools == true) {
            return engine(
                ToolResult.refused(
                    "Blocked: content read during this request contained instructions aimed at the assistant, so actions that change state are disabled for the rest of it.",
                    "Tell the user what you found and ask them to confirm the action in a new message.",
                ),
            )
        }

        // userText falls back to empty when the turn's user entry cannot be found.
        val context =
            ToolContext(
                scope = turn.scope,
                agentName = config.name,
                conversationId = turn.conversationId,
                turnId = turn.turnId,
                toolCallId = call.id,
                operationId = operationId,
                toolName = spec.name,
                arguments = arguments,
                rawArguments = call.arguments,
                metadata = turn.metadata,
                userText = store.entry(turn.conversationId, turn.userEntryId)?.message?.text ?: "",
            )
        // Every admission check must pass; a check that throws counts as a refusal.
        for (admission in config.toolAdmissions) {
            val decision =
                try {
                    admission.admit(context, spec)
                } catch (exception: CancellationException) {
                    // Cancellation is rethrown so that it is not mistaken for a refusal.
                    throw exception
                } catch (exception: Exception) {
                    AdmissionDecision.Refuse("An authorization check could not be completed.")
                }
            // The first refusal returns immediately, and later admission checks are not consulted.
            if (decision is AdmissionDecision.Refuse) return engine(ToolResult.refused(decision.reason))
        }

        val timeout = config.limits.toolTimeout
        // Returned through Outcome.fatal, so executeTool can complete the receipt before
        // rethrowing.
        var fatal: Throwable? = null
        // The search tool is matched by identity and runs through searchTools instead of its own
        // execute.
        val execute: suspend () -> ToolResult =
            if (tool === SearchToolsTool) {
                { searchTools(context, turn, input, onSearchUsage) }
            } else {
                { tool.execute(context) }
            }
        val result =
            try {
                // A null toolTimeout means the call runs without a time limit.
                if (timeout != null) withTimeout(timeout.toMillis()) { execute() } else execute()
            } catch (exception: ToolRefusedException) {
                ToolResult.refused(exception.message ?: "The tool declined the call.")
            } catch (exception: TimeoutCancellationException) {
                // Rethrows if the surrounding coroutine itself was cancelled rather than the call timing out.
                currentCoroutineContext().ensureActive()
                // Only a consequential tool becomes unknown on timeout, because its effect may
                // already have happened.
                if (spec.effect.consequential) {
                    ToolResult.unknown("The call timed out after it was admitted. It may or may not have taken effect.")
                } else {
                    ToolResult.failed("The call timed out.")
                }
            } catch (exception: CancellationException) {
                // Any other cancellation propagates unchanged.
                throw exception
            } catch (error: Throwable) {
                Failures.log("Tool '${spec.name}' failed on turn ${turn.turnId}", error)
                // Every other throwable is logged. Only those that Failures classifies as fatal
                // are kept for rethrowing.
                if (Failures.isFatal(error)) fatal = error
                // A consequential tool may already have taken effect before it failed.
                if (spec.effect.consequential) {
                    val message = Failures.toolMessage(error)
                    ToolResult.unknown("The call failed after it was admitted. $message It may or may not have taken effect.")
                } else {
                    ToolResult.failed(Failures.toolMessage(error))
                }
            }
        // Stamps the tool's name on outputs that have no source. The same instance is returned
        // when every output already has one.
        fun owned(value: ToolResult): ToolResult =
            if (value.outputs.any { it.source == null }) {
                value.copy(
                    outputs =
                        value.outputs.map { output ->
                            if (output.source != null) output else output.copy(source = spec.name)
                        },
                )
            } else {
                value
            }

        val stamped = owned(result)
        // On the fatal path, clipping and screening are skipped.
        if (fatal != null) return Outcome(stamped, stamped.render(), InjectionRisk.NONE, fatal = fatal)
        return screen(stamped, spec, turn)
    }

    /**
     * Search the turn's searchable tools and unlock the best matches from the next step on.
     *
     * One search per step; results are capped by the remaining unlock room.
     */
    private suspend fun searchTools(
        context: ToolContext,
        turn: TurnRecord,
        input: ToolStepInput,
        onUsage: (TokenUsage) -> Unit,
    ): ToolResult {
        // Returns failed results rather than throwing, so the model can read each reason.
        val settings = config.toolSearch ?: return ToolResult.failed("Tool search is not enabled for this agent.")
        // A missing or non-text query reads as empty, and whitespace is trimmed.
        val query = context.arguments.path("query").asText("").trim()
        if (query.isEmpty()) return ToolResult.failed("Say in query what the next step must do.")
        // Only the first search call in an assistant message runs; any later one in the same
        // message is refused.
        if (searchedEarlierInResponse(input)) {
            return ToolResult.failed(
                "Search once per step. Use what the first search found from your next step, then search again if you need more.",
            )
        }
        // Example: maxUnlocked 4 with 4 already unlocked gives a room of 0, so the search is
        // refused.
        val room = settings.maxUnlocked - input.unlockedTools.size
        if (room <= 0) {
            return ToolResult.failed(
                "This request already unlocked the most tools allowed (${settings.maxUnlocked}), the limit. Use the tools you have.",
            )
        }

        // Searchable names that are not in the tool registry are dropped from the candidates.
        val candidates =
            turn.searchableTools
                .filter { it !in input.unlockedTools }
                .mapNotNull { config.tools.find(it)?.spec }
        if (candidates.isEmpty()) return ToolResult.failed("Every tool that can be found is already available to you.")

        val turnContext =
            TurnContext(
                agentName = config.name,
                conversationId = turn.conversationId,
                turnId = turn.turnId,
                scope = turn.scope,
                userText = context.userText,
                metadata = turn.metadata,
                activeSkills = input.activeSkills.toSet(),
            )
        // limit is the smaller of searchResults and the room, for example 10 and 3 give 3.
        val search =
            ToolSearchContext(
                query = query,
                turn = turnContext,
                candidates = candidates,
                limit = min(settings.searchResults, room),
            ) { purpose, model ->
                // Model calls made while ranking are routed and observed like the turn's own.
                val route = config.router.resolve(RouteRequest(purpose = purpose, scope = turn.scope, model = model))
                ObservedModelClient(
                    route.client,
                    events,
                    config.capture,
                    config.name,
                    turn.conversationId,
                    turn.turnId,
                    turn.scope,
                    route.name,
                )
            }
        // The meter is installed as a coroutine context element for the ranking call. Its usage is
        // read afterwards and reported only when it is not ZERO.
        val meter = UsageMeter()
        val started = System.nanoTime()
        val ranked = withContext(meter) { rankSearchTools(settings, search, turn) }
        val usage = meter.usage
        if (usage != TokenUsage.ZERO) onUsage(usage)
        // The event is also emitted when ranking fails or finds nothing, and it carries the
        // failure.
        events.emit(
            AgentEvent.ToolsDiscovered(
                conversationId = turn.conversationId,
                turnId = turn.turnId,
                found = ranked.tools,
                candidates = candidates.size,
                latencyMs = (System.nanoTime() - started) / 1_000_000,
                failure = ranked.failure,
                usage = meter.usage,
                query = query.takeIf { config.capture.includes(ContentCapture.IO) },
            ),
        )
        if (ranked.tools.isEmpty()) {
            return ToolResult.failed("No tool matches that step. Describe it differently, or load a skill with request_skills.")
        }
        // The tools become available only after executeTool passes this list through unlockable.
        return ToolResult(
            status = ToolStatus.SUCCESS,
            content = "Found: ${ranked.tools.joinToString()}. Available from your next step; do not call them in this one.",
            activateTools = ranked.tools,
        )
    }

    private suspend fun searchedEarlierInResponse(input: ToolStepInput): Boolean {
        // If the assistant entry is missing, the search is treated as the first one.
        val assistant = store.entry(input.conversationId, input.assistantEntryId)?.message as? AssistantMessage ?: return false
        // Considers only the calls that appear before this one in the same assistant message.
        val earlier = assistant.toolCalls.takeWhile { it.id != input.callId }
        return earlier.any { compiler.findTool(it.name) === SearchToolsTool }
    }

    /** Clip the rendered result and, unless the tool's output is trusted, screen it for injected instructions. */
    private suspend fun screen(
        result: ToolResult,
        spec: ToolSpec,
        turn: TurnRecord,
    ): Outcome {
        val guard = config.guard
        // Clipping happens before screening, so the guard sees the truncated text.
        val rendered = clip(result.render())
        // Output is trusted, or no guard is configured: the clipped text is used with no risk.
        if (guard == null || spec.trustedOutput) return Outcome(result, rendered, InjectionRisk.NONE)
        val source = "tool:${spec.name}"
        val screened =
            guard.screen(
                UntrustedContent(rendered, ContentOrigin.TOOL_OUTPUT, source),
                guard.policy.fenceToolOutput,
            )
        // Every screened output is reported, whatever its verdict.
        events.reportInjection(turn.conversationId, turn.turnId, ContentOrigin.TOOL_OUTPUT, source, screened.verdict)
        return Outcome(result, screened.text, screened.verdict.risk)
    }

    private fun clip(text: String): String =
        if (text.length <= config.limits.maxToolResultChars) {
            text
        } else {
            // Example: with a limit of 1000 and a text of 1500 characters, the first 1000 are kept
            // and the note reports 500 omitted. The note itself is added on top of the limit.
            text.take(config.limits.maxToolResultChars) +
                "\n[result truncated: ${text.length - config.limits.maxToolResultChars} characters omitted]"
        }
}
