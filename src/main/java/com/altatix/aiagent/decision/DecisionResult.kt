/*
 * Holds scores by string key, with usage defaulting to ZERO and scale to UNSPECIFIED.
 */
package com.altatix.aiagent.decision

import com.altatix.aiagent.message.TokenUsage

public data class DecisionResult(
    val scores: Map<String, Double>,
    val usage: TokenUsage = TokenUsage.ZERO,
    val scale: ScoreScale = ScoreScale.UNSPECIFIED,
)
