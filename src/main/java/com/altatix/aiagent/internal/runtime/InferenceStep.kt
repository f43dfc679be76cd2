package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.execution.InferInput
import com.altatix.aiagent.execution.InferMode
import com.altatix.aiagent.execution.InferOutput
import com.altatix.aiagent.execution.PlannedToolCall
import com.altatix.aiagent.internal.TurnIds
import com.altatix.aiagent.internal.attachment.UploadedAttachments
import com.altatix.aiagent.internal.history.HistoryProjector
import com.altatix.aiagent.internal.prompt.PromptComposer
import com.altatix.aiagent.internal.skill.SurfaceCompiler
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.FinishReason
import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.message.ToolCall
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelParameters
import com.altatix.aiagent.model.ModelPurpose
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.QuotaExceededException
import com.altatix.aiagent.model.RouteRequest
import com.altatix.aiagent.model.ToolChoice
import com.altatix.aiagent.store.ConversationEntry
import com.altatix.aiagent.telemetry.ContentCapture
import com.altatix.aiagent.tool.DuplicatePolicy
import com.altatix.aiagent.turn.TurnContext
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

private val LOGGER = LoggerFactory.getLogger(InferenceStep::class.java)

// One model call of a turn: an already stored assistant entry for the
// iteration is returned as is, otherwise the model is called and the
// assistant entry is appended. A stop request returns a stopped output
// instead of throwing.
internal class InferenceStep(
    private val config: AgentConfig,
    private val compiler: SurfaceCompiler,
) {
    private val store = config.conversations
    private val events = config.events
    private val projector = HistoryProjector(store)
    private val uploads = UploadedAttachments(config.attachments, config.documents)
    private val mapper = ObjectMapper()

    suspend fun infer(input: InferInput): InferOutput {
        val conversationId = input.conversationId
        val turnId = input.turnId
        val turn = store.runningTurn(conversationId, turnId)

        // The iteration's assistant entry already exists: return it without
        // another model call.
        val entryId = TurnIds.assistantEntry(turnId, input.iteration)
        // The entry id comes from the turn id and iteration, so repeating the same step finds the
        // stored entry and returns it. A retry never calls the model twice or appends twice.
        store.entry(conversationId, entryId)?.let { return output(it) }

        // Stop already requested: do not call the model.
        if (turn.stopRequestedAt != null) return stopped(input, TokenUsage.ZERO)

        val surface = compiler.compile(
            activeSkillIds = input.activeSkills,
            hidden = turn.hiddenTools,
            searchable = turn.searchableTools,
            found = input.unlockedTools,
            deferSearch = turn.nativeSearch,
        )
        val view = projector.load(conversationId, input.parentEntryId, config.limits.maxHistoryEntries)
        val messages = projector.project(view.entries, turnId, config.historyPolicy, config.imageHistory)

        val prompt = PromptComposer.compose(
            instructions = config.instructions,
            sections = turn.promptSections,
            surface = surface,
            guard = config.guard,
            context = turn.context,
            summary = view.checkpoint?.summary?.let { summary ->
                config.guard?.fence(summary, "conversation-summary") ?: summary
            },
            directives = input.directives,
        )

        val visibleTools = surface.tools.map { tool -> tool.spec }
        val deferredTools = surface.deferred.map { tool -> tool.spec }
        var route = config.router.resolve(
            RouteRequest(
                purpose = ModelPurpose.MAIN,
                toolCount = visibleTools.size,
                scope = turn.scope,
                model = turn.model,
            ),
        )
        // The first resolve counts only visible tools. A route without deferred-tool support would
        // have to take the deferred ones as ordinary tools too.
        if (deferredTools.isNotEmpty() && !route.client.supportsDeferredTools) {
            // Re-route against the COMBINED advertised surface: the second
            // pass may select a different route, and that route is the one
            // actually called.
            route = config.router.resolve(
                RouteRequest(
                    purpose = ModelPurpose.MAIN,
                    toolCount = visibleTools.size + deferredTools.size,
                    scope = turn.scope,
                    model = turn.model,
                ),
            )
            if (!route.client.supportsDeferredTools) {
                LOGGER.warn(
                    "Turn {} searches tools natively but route '{}' cannot; its {} deferred tools " +
                        "are sent as ordinary tools",
                    turnId, route.name, deferredTools.size,
                )
            }
        }
        // This is computed from the route actually called, which may be the second one. It decides
        // both the tools list and whether deferredTools is sent.
        val deferredAsTools = deferredTools.isNotEmpty() && !route.client.supportsDeferredTools
        val request = ModelRequest(
            system = prompt.text,
            messages = messages,
            tools = if (deferredAsTools) visibleTools + deferredTools else visibleTools,
            toolChoice = if (input.mode == InferMode.WRAP_UP) ToolChoice.NONE else ToolChoice.AUTO,
            parameters = merge(route.parameters, config.parameters).let { parameters ->
                // A per-turn effort overrides the configured default for
                // this request only.
                val effort = turn.reasoningEffort
                // The per-turn effort wins over both agent and route values.
                if (effort != null) parameters.copy(reasoningEffort = effort) else parameters
            },
            purpose = ModelPurpose.MAIN,
            deferredTools = if (deferredAsTools) emptyList() else deferredTools,
        )

        // One request id per iteration, e.g. "main-3" for iteration 3.
        val requestId = "main-${input.iteration}"
        val fullCapture = config.capture.includes(ContentCapture.FULL)
        events.emit(
            AgentEvent.ModelCallStarted(
                conversationId = conversationId, turnId = turnId, iteration = input.iteration,
                route = route.name, surfaceRevision = surface.revision,
                toolCount = surface.tools.size, purpose = ModelPurpose.MAIN, callId = requestId,
                system = if (fullCapture) request.system else null,
                messages = if (fullCapture) request.messages else null,
            ),
        )
        val start = System.nanoTime()
        var quotaExhausted = false
        var response = try {
            // Uploaded attachments referenced by the messages are resolved
            // for the called client.
            val resolved = request.copy(messages = uploads.resolve(request.messages, route.client, turn.scope))
            generate(route.client, resolved, conversationId, turnId, input.iteration)
        } catch (_: QuotaExceededException) {
            quotaExhausted = true
            ModelResponse(
                message = AssistantMessage(
                    text = config.quotaExhaustedText,
                    attributes = mapOf(EngineMarkers.QUOTA_ATTRIBUTE to true),
                ),
            )
        } catch (ex: CancellationException) {
            // Cancellation is caught before the generic handler and rethrown as is, so cancelling
            // the coroutine emits no ModelCallFailed event.
            throw ex
        } catch (ex: Exception) {
            events.emit(
                AgentEvent.ModelCallFailed(
                    conversationId = conversationId, turnId = turnId, iteration = input.iteration,
                    route = route.name, requestedModel = route.client.modelId,
                    latencyMs = (System.nanoTime() - start) / 1_000_000,
                    error = ex.message ?: ex::class.java.simpleName,
                    purpose = ModelPurpose.MAIN, callId = requestId,
                    agentName = config.name, scope = turn.scope,
                ),
            )
            throw ex
        }

        // Configured response interceptors run on model responses only; the
        // quota placeholder is not a model answer and skips them.
        if (!quotaExhausted && config.interceptors.isNotEmpty()) {
            // If the user entry is missing, interceptors see an empty prompt.
            val userText = store.entry(conversationId, turn.userEntryId)?.message?.text ?: ""
            val turnContext = TurnContext(
                agentName = config.name,
                conversationId = conversationId,
                turnId = turnId,
                scope = turn.scope,
                userText = userText,
                metadata = turn.metadata,
                // The complete active-skill set of this turn.
                activeSkills = input.activeSkills.toSet(),
            )
            for (interceptor in config.interceptors) {
                // Interceptors run in configured order, each receiving the previous one's result.
                response = interceptor.intercept(response, turnContext) ?: response
            }
        }

        // Discovery is reported only when the provider handled deferred tools itself. Tools sent
        // as ordinary ones had nothing to search.
        if (!deferredAsTools && deferredTools.isNotEmpty()) {
            // Report which deferred tools the provider's own tool search loaded.
            discovered(response, deferredTools.size, conversationId, turnId)
        }

        // A stop that arrived while the model call ran: the response is not
        // saved and the turn stops without a further model call.
        if (!quotaExhausted && store.findTurn(conversationId, turnId)?.stopRequestedAt != null) {
            // The call already started, so a completion event is still emitted to pair with
            // ModelCallStarted, even though nothing is stored. Its toolCallCount counts the raw,
            // unnormalized calls.
            events.emit(
                AgentEvent.ModelCallCompleted(
                    conversationId = conversationId, turnId = turnId, iteration = input.iteration,
                    route = route.name, requestedModel = route.client.modelId,
                    effectiveModel = response.modelId,
                    fallbackReason = response.fallbackReason, usage = response.usage,
                    finishReason = response.finishReason,
                    latencyMs = (System.nanoTime() - start) / 1_000_000,
                    toolCallCount = response.message.toolCalls.size,
                    promptBreakdown = prompt.breakdown,
                    purpose = ModelPurpose.MAIN, callId = requestId,
                    agentName = config.name, scope = turn.scope,
                ),
            )
            // Nothing was appended, so the stopped output points back at the parent entry. It
            // still carries the tokens the discarded call used.
            return stopped(input, response.usage)
        }

        // Wrap-up asks for no tools, and any calls the model returns anyway are discarded too.
        val toolCalls = if (input.mode == InferMode.WRAP_UP || quotaExhausted) {
            emptyList()
        } else {
            normalize(response.message.toolCalls, input.iteration)
        }
        val finish = response.message.copy(
            text = response.message.text.ifBlank {
                // Blank text becomes the configured empty-response text only when there are no
                // tool calls. With tool calls, whitespace-only text is stored as "".
                if (toolCalls.isNotEmpty()) "" else config.emptyResponseText
            },
            toolCalls = toolCalls,
        )
        val entry = ConversationEntry(
            id = entryId,
            conversationId = conversationId,
            parentId = input.parentEntryId,
            turnId = turnId,
            message = finish,
            createdAt = config.clock.instant(),
            usage = response.usage,
            finishReason = response.finishReason,
            modelId = response.modelId ?: route.client.modelId,
            surfaceRevision = surface.revision,
        )
        // The output is built from what the store returned, not from the local entry.
        val saved = store.append(entry)

        // The committed assistant message rides the completion event only
        // when IO content is captured.
        val exchange = saved.message as? AssistantMessage
        events.emit(
            AgentEvent.ModelCallCompleted(
                conversationId = conversationId, turnId = turnId, iteration = input.iteration,
                route = route.name, requestedModel = route.client.modelId,
                effectiveModel = response.modelId,
                fallbackReason = response.fallbackReason, usage = response.usage,
                finishReason = response.finishReason,
                latencyMs = (System.nanoTime() - start) / 1_000_000,
                toolCallCount = toolCalls.size, promptBreakdown = prompt.breakdown,
                purpose = ModelPurpose.MAIN, callId = requestId,
                agentName = config.name, scope = turn.scope,
                output = exchange.takeIf { config.capture.includes(ContentCapture.IO) },
            ),
        )
        return output(saved)
    }

    /**
     * Generates the response. When a listener is subscribed to this turn,
     * the tokens are streamed as events while the call runs; the committed
     * text still comes from the single returned [ModelResponse]. Otherwise
     * [ModelClient.generate] runs directly.
     */
    private suspend fun generate(
        client: ModelClient,
        request: ModelRequest,
        conversationId: String,
        turnId: String,
        iteration: Int,
    ): ModelResponse {
        // With nobody listening to this turn, no token stream is created.
        if (!events.hasListeners(turnId)) return client.generate(request)
        // A drain coroutine (a child of this call's scope) consumes deltas from a channel and maps
        // them to [AgentEvent.TextDelta]; the callback side only does a non-blocking trySend, so the
        // provider never blocks on event emission. On completion or failure the channel is closed
        // and the drain is awaited, so every delta has been emitted before this returns or throws.
        return coroutineScope {
            // UNLIMITED capacity means trySend never fails for lack of room, so the provider
            // callback never drops a delta before the channel is closed.
            val deltas = Channel<String>(Channel.UNLIMITED)
            val pump =
                launch {
                    for (delta in deltas) {
                        events.emit(AgentEvent.TextDelta(conversationId, turnId, iteration, delta))
                    }
                }
            try {
                client.generate(request) { delta -> deltas.trySend(delta) }
            } finally {
                // Closing ends the for loop once the buffer is drained, and joining waits for
                // that, so every delta is emitted before this returns or rethrows.
                deltas.close()
                pump.join()
            }
        }
    }

    /**
     * Makes every model-provided call identifiable — a blank id becomes a
     * deterministic one — and de-collides ids within the set, since two
     * calls sharing one id cannot be told apart downstream. Names are
     * canonicalized and arguments made well-formed.
     */
    private fun normalize(calls: List<ToolCall>, iteration: Int): List<ToolCall> {
        val taken = HashSet<String>()
        return calls.mapIndexed { index, call ->
            val base = call.id.ifBlank { "call_${iteration}_$index" }
            var id = base
            var suffix = 2
            // Each clash gets the next free numbered suffix, and a suffixed id can itself clash:
            // ids "a", "a", "a_2" become "a", "a_2", "a_2_2". A blank id at iteration 3, index 1
            // becomes "call_3_1".
            while (!taken.add(id)) id = "${base}_${suffix++}"
            // A model may return a bare name where its surface pins a
            // namespaced tool — canonicalize it; a name that matches nothing
            // is kept and reported back as a tool error.
            val canonical = config.tools.canonicalName(call.name) ?: call.name
            ToolCall(id = id, name = canonical, arguments = wellFormed(call.arguments))
        }
    }

    /**
     * Blank arguments become `{}`. Arguments that are not a JSON object are
     * replaced by an object carrying the raw text (bounded) under the
     * `__invalid_arguments__` marker, so the conversation stays replayable
     * and the model is told through a tool error it can repair.
     */
    private fun wellFormed(arguments: String): String {
        if (arguments.isBlank()) return "{}"
        val valid = try {
            // A JSON array, string or number parses but is not an object, so it is wrapped like
            // unparsable text.
            mapper.readTree(arguments)?.isObject == true
        } catch (_: Exception) {
            false
        }
        if (valid) return arguments
        // Only the first 2000 characters of the bad arguments are kept.
        return mapper.writeValueAsString(mapOf(EngineMarkers.INVALID_ARGUMENTS to arguments.take(2000)))
    }

    private fun stopped(input: InferInput, usage: TokenUsage) = InferOutput(
        entryId = input.parentEntryId,
        text = config.stoppedText,
        usage = usage,
        stopped = true,
    )

    private fun output(entry: ConversationEntry): InferOutput {
        // An entry at an assistant-entry id is expected to hold an AssistantMessage; any other
        // message type makes this cast throw ClassCastException.
        val message = entry.message as AssistantMessage
        return InferOutput(
            entryId = entry.id,
            text = message.text,
            toolCalls = message.toolCalls.map { call ->
                val spec = compiler.findTool(call.name)?.spec
                PlannedToolCall(
                    callId = call.id,
                    toolName = call.name,
                    argumentsDigest = call.argumentsDigest(),
                    // An unknown tool is assumed not parallel-safe and
                    // consequential (no hook auto-approves it), and is
                    // allowed to repeat.
                    parallelSafe = spec?.parallelSafe ?: false,
                    consequential = spec?.effect?.consequential ?: true,
                    duplicatePolicy = spec?.effectiveDuplicatePolicy ?: DuplicatePolicy.ALLOW_REPEAT,
                )
            },
            finishReason = entry.finishReason ?: FinishReason.STOP,
            usage = entry.usage ?: TokenUsage.ZERO,
            quotaExhausted = message.attributes[EngineMarkers.QUOTA_ATTRIBUTE] == true,
        )
    }

    // Agent-level parameters override route defaults; routes fill the gaps.
    private fun merge(route: ModelParameters, agent: ModelParameters) = ModelParameters(
        temperature = agent.temperature ?: route.temperature,
        maxOutputTokens = agent.maxOutputTokens ?: route.maxOutputTokens,
        topP = agent.topP ?: route.topP,
        stopSequences = agent.stopSequences.ifEmpty { route.stopSequences },
        reasoningEffort = agent.reasoningEffort ?: route.reasoningEffort,
    )

    // The provider searched the deferred tools itself: one discovery event
    // per tool-search output in the response, with the deferred set size as
    // candidates and zero latency (the search ran inside the model call).
    private suspend fun discovered(
        response: ModelResponse,
        candidates: Int,
        conversationId: String,
        turnId: String,
    ) {
        // Without this attribute list, no discovery events are emitted. A search output lacking
        // "tools" still yields an event with an empty list.
        val items = response.message.attributes["openai.responses.items"] as? List<*> ?: return
        for (item in items.filterIsInstance<Map<*, *>>().filter { it["type"] == "tool_search_output" }) {
            val loaded = (item["tools"] as? List<*> ?: emptyList<Any?>())
                .filterIsInstance<Map<*, *>>()
                .mapNotNull { tool -> tool["name"] as? String }
            events.emit(
                AgentEvent.ToolsDiscovered(
                    conversationId = conversationId,
                    turnId = turnId,
                    found = loaded,
                    candidates = candidates,
                    latencyMs = 0,
                ),
            )
        }
    }
}
