package com.altatix.aiagent.internal.model

import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ReasoningEffort
import dev.langchain4j.model.chat.request.ChatRequestParameters

/**
 * Per-provider mapping of the provider-neutral [ReasoningEffort] to a provider's own reasoning
 * knob. Two hooks, each defaulted to a no-op:
 *
 *  - [parameters] — a per-request parameter overlay.
 *  - [rebuild] — a model-configuration rebuild.
 *
 * A knob that has no effect for a provider returns null — see [ReasoningLog] for the
 * "this effort had no effect" diagnostic.
 */
interface ReasoningMapping {
    /** Per-request parameter overlay for [effort]; null = no parameter-level change (the default). */
    fun parameters(effort: ReasoningEffort, request: ModelRequest): ChatRequestParameters? = null

    /** Rebuilt model client for [effort]; null = no model-level change (the default). */
    fun rebuild(effort: ReasoningEffort): LangChain4jModelClient? = null
}
