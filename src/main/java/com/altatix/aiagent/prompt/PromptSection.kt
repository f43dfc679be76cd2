package com.altatix.aiagent.prompt

/**
 * A unit of prompt content contributed to a turn.
 */
data class PromptSection(
    val id: String,
    val content: String,
    val order: Int = 100,
    val stable: Boolean = true
)
