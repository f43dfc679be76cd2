/*
 * Default model names that the Decider factories use when the caller passes none.
 */
package com.altatix.aiagent.decision

/**
 * Default decision-model names.
 */
public object DecisionModels {
    public const val OPENAI: String = "gpt-6-luna"
    public const val GEMINI: String = "gemini-decision-1"
    public const val PERPLEXITY: String = "pplx-decider-latest"
}
