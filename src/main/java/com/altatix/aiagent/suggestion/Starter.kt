/*
 * A conversation starter with an id, topic, question and optional replies.
 */
package com.altatix.aiagent.suggestion

public data class Starter(
    val id: String,
    val topic: String,
    val question: String,
    val replies: List<String> = emptyList(),
)
