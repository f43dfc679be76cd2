/*
 * Holds Starter's fields without an id; replies default to an empty list.
 */
package com.altatix.aiagent.suggestion

public data class StarterDraft(
    val topic: String,
    val question: String,
    val replies: List<String> = emptyList(),
)
