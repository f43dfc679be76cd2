package com.altatix.aiagent.internal.prompt

/**
 * The composed system prompt plus its per-section size breakdown.
 */
internal data class ComposedPrompt(
    val text: String,
    val breakdown: Map<String, Int>,
)
