package com.altatix.aiagent.decision

/**
 * A batch of questions, each judged against the same [evidence]. Question keys must be unique.
 */
public data class DecisionRequest(
    val evidence: String,
    val questions: List<DecisionQuestion>,
) {
    init {
        // An empty questions list passes; otherwise an IllegalArgumentException names each
        // repeated key once.
        val duplicate = questions.groupBy { it.key }
            .filterValues { it.size > 1 }
            .keys
        require(duplicate.isEmpty()) { "Duplicate question keys: ${duplicate.joinToString()}" }
    }
}
