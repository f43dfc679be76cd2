/*
 * Declares a suspending scorer for a DecisionRequest, plus companion functions that build one.
 * Each provider factory makes a new ModelOptions, runs the caller's configure lambda on it, and
 * passes it with the model name to a provider-specific implementation. Model names default to
 * DecisionModels. byModel instead wraps an existing ModelClient, with usage reporting switched on.
 */
package com.altatix.aiagent.decision

import com.altatix.aiagent.internal.decision.GeminiDecider
import com.altatix.aiagent.internal.decision.ModelDecider
import com.altatix.aiagent.internal.decision.OpenAiDecider
import com.altatix.aiagent.internal.decision.PerplexityDecider
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelOptions

/**
 * Scores the questions of a [DecisionRequest] against its evidence.
 */
public interface Decider {
    /**
     * It is a suspend function, so it must be called from a coroutine.
     */
    public suspend fun decide(request: DecisionRequest): DecisionResult

    public companion object {
        public fun openai(
            model: String = DecisionModels.OPENAI,
            configure: ModelOptions.() -> Unit = {},
        ): Decider = OpenAiDecider(model, ModelOptions().apply(configure))

        public fun gemini(
            model: String = DecisionModels.GEMINI,
            configure: ModelOptions.() -> Unit = {},
        ): Decider = GeminiDecider(model, ModelOptions().apply(configure))

        public fun perplexity(
            model: String = DecisionModels.PERPLEXITY,
            configure: ModelOptions.() -> Unit = {},
        ): Decider = PerplexityDecider(model, ModelOptions().apply(configure))

        /**
         * Builds a decider on top of the supplied [client].
         */
        public fun byModel(client: ModelClient): Decider =
            ModelDecider(client, reportUsage = true)
    }
}
