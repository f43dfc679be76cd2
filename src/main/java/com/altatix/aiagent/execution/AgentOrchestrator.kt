package com.altatix.aiagent.execution

import com.altatix.aiagent.internal.TurnIds
import com.altatix.aiagent.internal.runtime.Failures
import com.altatix.aiagent.message.FinishReason
import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.tool.DuplicatePolicy
import com.altatix.aiagent.tool.ToolStatus
import com.altatix.aiagent.turn.CompletionVerdict
import com.altatix.aiagent.turn.TurnResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * The turn loop.
 *
 * This object talks to the world only through [AgentSteps], so neither persistence nor execution
 * is reachable from in here.
 *
 * ## The loop, in order
 *
 * 1. Begin the turn. A duplicate request returns its stored outcome, a refused one a rejection.
 * 2. Infer.
 * 3. Decide, per tool call, whether it runs, replays, or is skipped.
 * 4. Execute the round and record the results in order.
 * 5. Adopt any skills the calls activated and any tools they unlocked.
 * 6. Once a cap or a stop is reached, infer once more in wrap-up mode and finish with that reply.
 * 7. Complete the turn and, when enabled, compact the conversation.
 *
 * ## Boundedness
 *
 * Once a wrap-up reason is set, the next inference runs in wrap-up mode and its reply ends the
 * turn whatever it contains, so the loop ends at the latest on the pass after the iteration cap.
 * The tool budget bounds calls across the whole request, parallel calls included, and the
 * repeated-call stop ends a call that keeps being repeated with identical arguments.
 *
 * ## Crash semantics
 *
 * Anything thrown after the turn began ends it as [CompletionVerdict.CRASHED] with a user-facing
 * message. Control-flow signals are rethrown untouched. Fatal errors and the cancellation of an
 * inactive coroutine are rethrown once the crash has been recorded.
 *
 * A compaction failure does not turn a completed turn into a crash.
 */
public object AgentOrchestrator {
    /** Version of the turn ordering. */
    public const val VERSION: Int = 1

    /**
     * Runs one request to completion or to a crash.
     *
     * Returns a [TurnResult] for every outcome except control-flow signals, fatal errors and
     * cancellation, which are rethrown.
     *
     * @param isControlFlow identifies throwables that must be rethrown rather than recorded as a
     *   crash, besides `CancellationException`.
     */
    public suspend fun run(
        steps: AgentSteps,
        input: TurnInput,
        isControlFlow: (Throwable) -> Boolean = { false },
    ): TurnResult {
        // Computed before beginTurn so that a turn that fails to start still reports a stable id
        // derived from the conversation and request.
        val fallbackTurnId = TurnIds.turn(input.conversationId, input.requestId)
        val begin: BeginTurnOutput =
            try {
                steps.beginTurn(input)
            } catch (error: Throwable) {
                // Nothing is recorded here because no turn was opened, and any
                // CancellationException is rethrown whether or not the coroutine is still active.
                if (isControlFlow(error) || error is CancellationException || Failures.isFatal(error)) {
                    throw error
                }
                Failures.log("Turn $fallbackTurnId of agent '${input.agentName}' could not start", error)
                return TurnResult(
                    turnId = fallbackTurnId,
                    conversationId = input.conversationId,
                    verdict = CompletionVerdict.CRASHED,
                    text = "",
                    error = Failures.userMessage(error),
                )
            }

        if (begin.status == BeginStatus.COMPLETED) {
            // A duplicate request: the caller gets the outcome recorded the first time.
            return checkNotNull(begin.result) { "A completed turn must carry its result" }
        }
        if (begin.status == BeginStatus.REJECTED) {
            // The request was refused before a turn opened; the model is not asked.
            return TurnResult(
                turnId = begin.turnId,
                conversationId = input.conversationId,
                verdict = CompletionVerdict.REJECTED,
                text = "",
                usage = begin.usage,
                error = begin.reason,
                rejection = begin.rejection,
            )
        }

        val state = LoopState(begin)

        val completed: TurnResult =
            try {
                // completeTurn sits inside the try, so if recording a normal outcome fails,
                // endTurn makes a second attempt that records a crash.
                steps.completeTurn(loop(steps, input, begin, state))
            } catch (error: Throwable) {
                endTurn(isControlFlow, fallbackTurnId, input, steps, error, state)
            }

        val finalEntryId = completed.finalEntryId
        // A crashed completion carries no finalEntryId, so compaction only ever follows a turn
        // that ended with a model reply.
        if (begin.compactionEnabled && completed.verdict != CompletionVerdict.CRASHED && finalEntryId != null) {
            try {
                steps.compact(
                    CompactInput(
                        agentName = input.agentName,
                        conversationId = input.conversationId,
                        turnId = begin.turnId,
                        headEntryId = finalEntryId,
                        lastContextTokens = state.contextTokens,
                    ),
                )
            } catch (error: Throwable) {
                // A failed compaction must not undo a turn the conversation already recorded, but an
                // interruption of compaction has to win, because the caller asked for the work to stop.
                if (isControlFlow(error) ||
                    (error is CancellationException && !currentCoroutineContext().isActive) ||
                    Failures.isFatal(error)
                ) {
                    throw error
                }
            }
        }

        return completed
    }

    /** Why the next pass is the wrap-up pass. */
    private enum class WrapUp(val verdict: CompletionVerdict, val reason: String) {
        ITERATION_CAP(CompletionVerdict.HIT_ITERATION_CAP, "the step limit for this request was reached"),
        /**
         * Running out of tool budget is reported with the same verdict as reaching the step limit.
         */
        TOOL_BUDGET(CompletionVerdict.HIT_ITERATION_CAP, "the tool-call budget for this request is exhausted"),
        REPEATED_CALL(CompletionVerdict.STOPPED_EARLY, "the same tool call was repeated without making progress"),
        TOOL_STOP(CompletionVerdict.STOPPED_EARLY, "a tool asked to stop and report back"),
    }

    /** Mutable state carried across the loop. */
    private class LoopState(begin: BeginTurnOutput) {
        var activeSkills: List<String> = begin.activeSkills
        var unlockedTools: List<String> = emptyList()
        var lastEntryId: String = begin.userEntryId
        var tainted: Boolean = begin.tainted
        var wrapUp: WrapUp? = null
        var usage: TokenUsage = begin.usage
        var contextTokens: Int = 0
        var iteration: Int = 0
        var toolCalls: Int = 0
        var failed: Int = 0
        var unconfirmed: Int = 0

        /**
         * Structural reminders, attached to the next inference and cleared once it has run.
         * Advisory only: the decision that actually stops work is made from counters.
         */
        val directives: ArrayList<String> = ArrayList()

        /** Repeats of an identical call, keyed by argument digest. */
        val repeats: HashMap<String, Int> = HashMap()

        /**
         * Operation ids of calls whose output reported hasOutputs, in the order the results were
         * recorded.
         */
        val outputOperations: ArrayList<String> = ArrayList()

        /** Digests of executed calls that succeeded, mapped to the operation that ran them. */
        val succeeded: HashMap<String, String> = HashMap()
    }

    private suspend fun loop(
        steps: AgentSteps,
        input: TurnInput,
        begin: BeginTurnOutput,
        state: LoopState,
    ): CompleteTurnInput {
        val turnId = begin.turnId

        while (true) {
            // Counting starts at 1, so with maxIterations 3, pass 3 sets the wrap-up and pass 4 is
            // the wrap-up pass.
            state.iteration += 1
            val iteration = state.iteration
            val wrapUp = state.wrapUp

            // Inference. The directives set for this pass ride along once, so they cannot pile up.
            val inference =
                steps.infer(
                    InferInput(
                        agentName = input.agentName,
                        conversationId = input.conversationId,
                        turnId = turnId,
                        iteration = iteration,
                        parentEntryId = state.lastEntryId,
                        activeSkills = state.activeSkills,
                        mode = if (wrapUp != null) InferMode.WRAP_UP else InferMode.NORMAL,
                        directives = state.directives.toList(),
                        unlockedTools = state.unlockedTools,
                    ),
                )
            // Cleared after the call, so directives added later in this pass go to the next
            // inference only.
            state.directives.clear()
            state.usage = state.usage + inference.usage
            state.lastEntryId = inference.entryId

            // Quota and stop checks come before the wrap-up check, so they override the wrap-up
            // verdict.
            if (inference.quotaExhausted) return finishLoop(state, input, turnId, begin, CompletionVerdict.QUOTA_EXHAUSTED, inference)
            if (inference.stopped) return finishLoop(state, input, turnId, begin, CompletionVerdict.STOPPED_EARLY, inference)
            // The wrap-up pass is the last one, whatever it asked for.
            if (wrapUp != null) return finishLoop(state, input, turnId, begin, wrapUp.verdict, inference)
            if (inference.toolCalls.isEmpty()) {
                // Output-limited means the answer was cut, so it does not count as finished.
                val verdict =
                    if (inference.finishReason == FinishReason.LENGTH) {
                        CompletionVerdict.STOPPED_EARLY
                    } else {
                        CompletionVerdict.FINISHED
                    }
                return finishLoop(state, input, turnId, begin, verdict, inference)
            }

            // Collected across the whole round and applied once it is over.
            val reminders = LinkedHashMap<String, Int>()
            val activated = LinkedHashSet<String>()
            val loaded = LinkedHashSet<String>()

            // Execute in batches: a parallel-safe call dispatches with the run of calls that
            // follow it, and anything else waits for the batch to land. Entry ids are
            // pre-assigned by position below, so finishing order cannot reorder the
            // transcript.
            val planned = inference.toolCalls
            var cursor = 0
            while (cursor < planned.size) {
                // The do-while always takes the first call, even one that is skipped or not
                // parallel-safe.
                val batch = mutableListOf<Triple<PlannedToolCall, ToolDirective, String?>>()
                do {
                    val call = planned[cursor]
                    // Directives are decided while the batch is still being built, before any call
                    // in it has run. That is why the budget check below includes the calls already
                    // queued in the batch.
                    val (directive, replayOfOperationId) = toolDirective(state, begin, reminders, call)
                    batch.add(Triple(call, directive, replayOfOperationId))
                    cursor += 1
                } while (call.parallelSafe &&
                    directive == ToolDirective.EXECUTE &&
                    cursor < planned.size &&
                    planned[cursor].parallelSafe &&
                    state.toolCalls + batch.size < begin.maxToolCalls
                )

                val inputs =
                    batch.map { (call, directive, replayOfOperationId) ->
                        val parent = state.lastEntryId
                        // Each tool call result is its own entry, chained after the previous one.
                        state.lastEntryId = TurnIds.toolEntry(turnId, iteration, call.callId)

                        ToolStepInput(
                            agentName = input.agentName,
                            conversationId = input.conversationId,
                            turnId = turnId,
                            iteration = iteration,
                            assistantEntryId = inference.entryId,
                            callId = call.callId,
                            parentEntryId = parent,
                            activeSkills = state.activeSkills,
                            tainted = state.tainted,
                            directive = directive,
                            replayOfOperationId = replayOfOperationId,
                            unlockedTools = state.unlockedTools,
                        )
                    }

                val outputs = steps.executeTools(inputs)
                if (outputs.size != batch.size) {
                    // A result count that does not match the batch throws, and the turn ends as a
                    // crash.
                    error("Tool step returned ${outputs.size} results for ${batch.size} calls")
                }

                for (i in batch.indices) {
                    val (call, directive) = batch[i]
                    val output = outputs[i]
                    // Every call is counted, including skipped, replayed and rejected ones. This
                    // is what the budget check compares against.
                    state.toolCalls += 1

                    when (output.status) {
                        ToolStatus.SUCCESS -> {
                            // Only calls that actually ran are recorded, so a replay never
                            // replaces the operation it replays.
                            if (directive == ToolDirective.EXECUTE) {
                                // A consequential success drops every earlier recorded success.
                                if (call.consequential) {
                                    // The clear happens before the insert, so the consequential
                                    // call itself stays available for a later replay.
                                    state.succeeded.clear()
                                }
                                state.succeeded[call.argumentsDigest] =
                                    TurnIds.operation(turnId, begin.userEntryId, iteration, call.callId)
                            }
                        }
                        ToolStatus.FAILED, ToolStatus.REFUSED -> state.failed += 1
                        // The outcome is not confirmed, so it is counted apart from successes.
                        ToolStatus.UNKNOWN, ToolStatus.PENDING, ToolStatus.PARTIAL -> state.unconfirmed += 1
                    }

                    if (output.hasOutputs) {
                        // Remembered so the completion can name the operations that produced outputs.
                        state.outputOperations +=
                            TurnIds.operation(turnId, begin.userEntryId, iteration, call.callId)
                    }

                    activated.addAll(output.activatedSkills)
                    loaded.addAll(output.activatedTools)
                    output.usage?.let { state.usage += it }
                    if (output.tainted) state.tainted = true
                    // Once TOOL_STOP is set, toolDirective skips every call in the following
                    // batches of this round. A reason that is already set is kept.
                    if (output.stopTurn && state.wrapUp == null) state.wrapUp = WrapUp.TOOL_STOP
                }
            }

            // The list is only rebuilt when something new was activated. Rebuilding sorts and
            // de-duplicates it, so its order does not depend on call order.
            if (!state.activeSkills.containsAll(activated)) {
                state.activeSkills = (state.activeSkills + activated).distinct().sorted()
            }
            if (loaded.isNotEmpty()) {
                // Cap it: a result that keeps recommending tools would otherwise grow the list without
                // bound
                state.unlockedTools =
                    (
                        state.unlockedTools +
                            loaded.filterNot { it in state.unlockedTools }
                    ).take(begin.maxUnlockedTools)
            }
            // There is one reminder per tool. If a tool appears with several digests in one round,
            // only the last count noted is kept.
            for ((tool, count) in reminders) {
                state.directives +=
                    "Reminder: you have called `$tool` with identical arguments $count times in this request. " +
                    "If the result is not changing, stop repeating it: use what you have, try a different " +
                    "approach, or explain what is blocking you."
            }

            // The iteration cap is checked after the round, so the next pass is the wrap-up.
            if (state.wrapUp == null && iteration >= begin.maxIterations) {
                // This is only set when no other reason is present, so the first reason is the one
                // the model and the verdict see.
                state.wrapUp = WrapUp.ITERATION_CAP
            }
            state.wrapUp?.let { reason ->
                // The wrap-up pass is told why it has to answer now and what it may claim.
                state.directives +=
                    "Give your final answer now without calling any tools, because ${reason.reason}. State what " +
                    "was confirmed done, what failed, and what is unfinished or has an unknown outcome. Do not " +
                    "describe an action as completed unless a tool result confirmed it."
            }
        }
    }

    /** Assembles the completion input for a turn that ended because of an error. */
    private fun crashedInput(
        input: TurnInput,
        turnId: String,
        error: Throwable,
        state: LoopState?,
    ): CompleteTurnInput {
        return CompleteTurnInput(
            agentName = input.agentName,
            conversationId = input.conversationId,
            turnId = turnId,
            verdict = CompletionVerdict.CRASHED,
            text = "",
            finalEntryId = null,
            usage = state?.usage ?: TokenUsage.ZERO,
            iterations = state?.iteration ?: 0,
            toolCalls = state?.toolCalls ?: 0,
            failedToolCalls = state?.failed ?: 0,
            unconfirmedToolCalls = state?.unconfirmed ?: 0,
            error = Failures.userMessage(error),
            outputOperationIds = state?.outputOperations?.toList().orEmpty(),
        )
    }

    /**
     * Records the turn as crashed. Control-flow signals are rethrown untouched; fatal errors and
     * the cancellation of an inactive coroutine are rethrown once the crash has been recorded.
     */
    private suspend fun endTurn(
        isControlFlow: (Throwable) -> Boolean,
        turnId: String,
        input: TurnInput,
        steps: AgentSteps,
        error: Throwable,
        state: LoopState?,
    ): TurnResult {
        if (isControlFlow(error)) {
            throw error
        }
        // Cancellation is not logged as a crash.
        if (error !is CancellationException) {
            Failures.log("Turn $turnId of agent '${input.agentName}' crashed", error)
        }
        // A CancellationException that arrives while this coroutine is still active is treated as
        // an ordinary crash, and its result is returned.
        val cancellation = error is CancellationException && !currentCoroutineContext().isActive
        if (!cancellation && !Failures.isFatal(error)) {
            return steps.completeTurn(crashedInput(input, turnId, error, state))
        }

        // Both of these want the work to stop, so the recording is shielded from cancellation
        // before the error is rethrown.
        withContext(NonCancellable) {
            try {
                // NonCancellable lets this suspend call run even though the coroutine is already
                // cancelled.
                steps.completeTurn(crashedInput(input, turnId, error, state))
            } catch (ignored: Throwable) {
                // Best effort: the original error is the one that gets rethrown.
            }
        }
        throw error
    }

    private fun finishLoop(
        state: LoopState,
        input: TurnInput,
        turnId: String,
        begin: BeginTurnOutput,
        verdict: CompletionVerdict,
        inference: InferOutput,
    ): CompleteTurnInput {
        // Compaction is judged by what the last pass actually carried, as the provider reported it.
        state.contextTokens = inference.usage.totalTokens
        return CompleteTurnInput(
            agentName = input.agentName,
            conversationId = input.conversationId,
            turnId = turnId,
            verdict = verdict,
            text = inference.text,
            finalEntryId = inference.entryId,
            usage = state.usage,
            iterations = state.iteration,
            toolCalls = state.toolCalls,
            failedToolCalls = state.failed,
            unconfirmedToolCalls = state.unconfirmed,
            activeSkills = if (state.tainted) begin.activeSkills else state.activeSkills,
            outputOperationIds = state.outputOperations.toList(),
        )
    }

    private fun toolDirective(
        state: LoopState,
        begin: BeginTurnOutput,
        reminders: MutableMap<String, Int>,
        call: PlannedToolCall,
    ): Pair<ToolDirective, String?> {
        // The count goes up before any decision, so skipped and rejected calls count too. It is
        // never reset within the request. The elvis operator only satisfies merge's nullable
        // return type, because Int::plus never yields null.
        val repeats = state.repeats.merge(call.argumentsDigest, 1, Int::plus) ?: 1
        val earlierSuccess = state.succeeded[call.argumentsDigest]

        val decision =
            when {
                // Hard stop: a stop already happened; every remaining call in the round is skipped, not
                // run against a loop that has been told to end.
                state.wrapUp == WrapUp.TOOL_STOP -> ToolDirective.SKIP_STOPPED

                // Structural backstop for a model that restates a call instead of changing it.
                // Counted per argument set, so unrelated calls cannot trip it.
                repeats >= begin.stopAt -> {
                    // The elvis operator keeps any reason that was already set, such as a tool
                    // stop or the budget.
                    state.wrapUp = state.wrapUp ?: WrapUp.REPEATED_CALL
                    ToolDirective.SKIP_REPEATED
                }

                // This compares against finished calls only. Calls queued in the current batch are
                // covered by the batch-size check in loop.
                state.toolCalls >= begin.maxToolCalls -> {
                    state.wrapUp = state.wrapUp ?: WrapUp.TOOL_BUDGET
                    ToolDirective.SKIP_BUDGET
                }

                // A call that already succeeded with these arguments is replayed or rejected, as its
                // policy says.
                earlierSuccess != null && call.duplicatePolicy == DuplicatePolicy.REPLAY_PREVIOUS -> {
                    ToolDirective.REPLAY
                }

                earlierSuccess != null && call.duplicatePolicy == DuplicatePolicy.REJECT -> {
                    ToolDirective.REJECT_DUPLICATE
                }

                else -> ToolDirective.EXECUTE
            }

        // Reminders are only given for calls that will actually run. A repeat that is skipped,
        // replayed or rejected gets no reminder.
        if (repeats in begin.remindAt && decision == ToolDirective.EXECUTE) {
            reminders[call.toolName] = repeats
        }
        // For a replay, the second value is the operation id recorded for the earlier success, not
        // its call id.
        return decision to if (decision == ToolDirective.REPLAY) earlierSuccess else null
    }
}
