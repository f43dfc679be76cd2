package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.execution.CompleteTurnInput
import com.altatix.aiagent.output.FinishContext
import com.altatix.aiagent.output.TurnOutput
import com.altatix.aiagent.store.ConversationStore
import com.altatix.aiagent.store.TurnRecord
import com.altatix.aiagent.store.TurnStatus
import com.altatix.aiagent.telemetry.ContentCapture
import com.altatix.aiagent.turn.CompletionVerdict
import com.altatix.aiagent.turn.TurnContext
import com.altatix.aiagent.turn.TurnResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Closes a turn: resolves its outputs, commits the terminal status and announces it. A
 * [CompletionVerdict.CRASHED] verdict still resolves outputs, but skips finishers and writes the
 * terminal status as `FAILED` instead of `COMPLETED`.
 */
internal class TurnCompleter(private val config: AgentConfig) {
  private val store: ConversationStore = config.conversations
  private val events: AgentEvents = config.events

  /** Closes the turn. */
  suspend fun completeTurn(input: CompleteTurnInput): TurnResult {
    val crashed = input.verdict == CompletionVerdict.CRASHED
    val base =
      TurnResult(
        turnId = input.turnId,
        conversationId = input.conversationId,
        verdict = input.verdict,
        text = input.text,
        usage = input.usage,
        iterations = input.iterations,
        toolCalls = input.toolCalls,
        failedToolCalls = input.failedToolCalls,
        unconfirmedToolCalls = input.unconfirmedToolCalls,
        finalEntryId = input.finalEntryId,
        error = input.error,
      )
    // An unknown turn returns the input as-is, with no outputs, commit, event or settle.
    val turn = store.findTurn(input.conversationId, input.turnId) ?: return base
    // A turn that is no longer RUNNING was ended elsewhere. Outputs, finishers and the completion
    // event are not repeated; only its stored result is settled.
    if (turn.status != TurnStatus.RUNNING) return alreadyEnded(turn)

    // Finishers can call a model; their usage joins the turn's usage.
    val meter = UsageMeter()
    val outputs = withContext(meter) { outputs(input, turn, base) }
    val result = base.copy(usage = base.usage + meter.usage, outputs = outputs)

    // Status and final pointer commit together. A crashed turn ends FAILED with finalEntryId = null
    // rather than COMPLETED carrying a pointer its log does not contain.
    val status = if (crashed) TurnStatus.FAILED else TurnStatus.COMPLETED
    val finalEntry = if (crashed) null else input.finalEntryId
    val finished =
      store.completeTurn(
        input.conversationId,
        input.turnId,
        status,
        result,
        finalEntry,
        input.activeSkills.toSet(),
        config.clock.instant(),
      )
    if (!finished) {
      // The terminal moved under us. Adopt the stored record and settle from it.
      val stored = store.findTurn(input.conversationId, input.turnId)
      // If the record has vanished, the locally built result is returned, with no event and no
      // settle.
      return if (stored != null) alreadyEnded(stored) else result
    }
    // A failed announcement does not stop settle from running.
    afterCommit("announce the completion of turn ${input.turnId}") {
      val userText =
        if (config.capture.includes(ContentCapture.IO)) {
          store.entry(turn.conversationId, turn.userEntryId)?.message?.text
        } else {
          null
        }
      events.emit(
        AgentEvent.TurnCompleted(
          input.conversationId,
          input.turnId,
          result,
          config.name,
          turn.scope,
          turn.startedAt,
          userText,
          turn.metadata,
        )
      )
    }
    settle(result)
    return result
  }

  private suspend fun settle(result: TurnResult) {
    // Without turn admission there is nothing to settle.
    val admission = config.turnAdmission ?: return
    // Cancellation and fatal errors propagate; anything else is retried, and a settle that keeps
    // failing is logged, not rethrown over a turn already closed.
    repeat(SETTLE_ATTEMPTS) { attempt ->
      try {
        admission.settle(result)
        return
      } catch (error: CancellationException) {
        throw error
      } catch (error: Throwable) {
        if (Failures.isFatal(error)) throw error
        // Failures before the last attempt are silent. The attempts run back to back with no
        // delay.
        if (attempt == SETTLE_ATTEMPTS - 1) Failures.log("Could not settle turn ${result.turnId}", error)
      }
    }
  }

  /**
   * Work here runs after the terminal status is stored. A non-fatal failure is logged so it cannot
   * turn a committed turn into a thrown error.
   */
  private suspend fun afterCommit(what: String, block: suspend () -> Unit) =
    try {
      block()
    } catch (error: CancellationException) {
      throw error
    } catch (error: Throwable) {
      if (Failures.isFatal(error)) throw error
      Failures.log("Could not $what", error)
    }

  /**
   * Collects the outputs recorded by the turn's operations, filters them through the output
   * policies, then runs each finisher and emits the outputs it adds.
   */
  private suspend fun outputs(
    input: CompleteTurnInput,
    turn: TurnRecord,
    result: TurnResult,
  ): List<TurnOutput> {
    // Nothing to collect, filter or run, so the store and receipts are not read.
    if (
      input.outputOperationIds.isEmpty() &&
        config.outputPolicies.isEmpty() &&
        config.finishers.isEmpty()
    )
      return emptyList()
    // Operation ids are deduplicated so a receipt is read once. Outputs are then deduplicated by
    // kind and id, keeping the first.
    val candidates =
      input.outputOperationIds
        .distinct()
        .flatMap { operationId ->
          config.receipts.find(operationId)?.result?.outputs.orEmpty()
        }
        .distinctBy { it.kind to it.id }
    // The turn's own user entry supplies the prompt.
    val prompt = store.entry(turn.conversationId, turn.userEntryId)?.message?.text.orEmpty()
    val base =
      TurnContext(
        agentName = config.name,
        conversationId = turn.conversationId,
        turnId = turn.turnId,
        scope = turn.scope,
        userText = prompt,
        metadata = turn.metadata,
        activeSkills = input.activeSkills.toSet(),
      )
    val filtered =
      config.outputPolicies
        .fold(candidates) { passed, policy ->
          try {
            policy.apply(passed, base, result)
          } catch (error: CancellationException) {
            throw error
          } catch (error: Exception) {
            // Because fold is inline, this returns from outputs() itself. One policy throwing an
            // Exception gives the turn no outputs at all, and no finisher runs. Errors that are
            // not Exceptions propagate.
            Failures.log("An output policy failed on turn ${turn.turnId}", error)
            return emptyList()
          }
        }
    if (
      input.verdict == CompletionVerdict.CRASHED ||
        turn.stopRequestedAt != null ||
        config.finishers.isEmpty()
    ) {
      // Crashed or stopped turns skip finishers.
      return filtered
    }
    val completed = filtered.toMutableList()
    config.finishers.forEach { finisher ->
      val emitted =
        try {
          // Each finisher gets its own timeout budget, converted to milliseconds.
          withTimeout(finisher.timeout.toMillis()) {
            // A copy, so a finisher that mutates its argument cannot lose `completed`'s outputs.
            finisher.finish(
              FinishContext(
                base,
                result,
                completed.toList(),
                config.router,
              ) {
                route ->
                ObservedModelClient(
                  delegate = route.client,
                  events = events,
                  capture = config.capture,
                  agentName = config.name,
                  conversationId = turn.conversationId,
                  turnId = turn.turnId,
                  scope = turn.scope,
                  route = route.name,
                )
              },
            )
          }
        } catch (_: TimeoutCancellationException) {
          // A timeout is swallowed, but if the caller itself was cancelled meanwhile, rethrow that.
          currentCoroutineContext().ensureActive()
          // A finisher that times out contributes nothing, and the remaining finishers still run.
          emptyList()
        } catch (error: CancellationException) {
          throw error
        } catch (error: Throwable) {
          if (Failures.isFatal(error)) throw error
          Failures.log("Finisher '${finisher.id}' failed on turn ${turn.turnId}", error)
          emptyList()
        }
      // Stamp outputs that carry no source with the finisher's id.
      emitted
        .map { if (it.source == null) it.copy(source = finisher.id) else it }
        .distinctBy { it.kind to it.id }
        .filter { output -> completed.none { it.kind == output.kind && it.id == output.id } }
        .forEach { output ->
          completed += output
          // Only outputs a finisher adds are announced here. Policy-filtered candidates are
          // returned without an event.
          events.emit(AgentEvent.OutputProduced(turn.conversationId, turn.turnId, null, output))
        }
    }
    return completed
  }

  private suspend fun alreadyEnded(turn: TurnRecord): TurnResult {
    // Settle from the stored terminal.
    val result = turn.result ?: return abandonedResult(turn.conversationId, turn.turnId)
    settle(result)
    return result
  }

  private companion object {
    const val SETTLE_ATTEMPTS = 3
  }
}
