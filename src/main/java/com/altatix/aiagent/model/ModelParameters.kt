/*
 * Holds per-request sampling settings, where null and empty defaults leave each setting
 * unspecified.
 */
package com.altatix.aiagent.model

public data class ModelParameters(
    val temperature: Double? = null,
    val maxOutputTokens: Int? = null,
    val topP: Double? = null,
    val stopSequences: List<String> = emptyList(),
    val reasoningEffort: ReasoningEffort? = null,
)
