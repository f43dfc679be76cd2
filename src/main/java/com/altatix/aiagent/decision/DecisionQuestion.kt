package com.altatix.aiagent.decision

/**
 * One question about the shared [DecisionRequest.evidence].
 * Instructions should define what must make the claim true and what would make it false.
 */
public data class DecisionQuestion(
    val key: String,
    val instructions: String,
)
