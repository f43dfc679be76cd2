package com.altatix.aiagent.model

/** Outcome of counting the serialized portion of a [ModelRequest] without calling generation. */
sealed interface TokenCountResult {
    /** Model/tokenizer identifier this result was counted for. */
    val modelId: String

    /** The request was serialized and counted. */
    data class Counted(override val modelId: String, val inputTokens: Int, val source: TokenCountSource, val coverage: TokenCountCoverage) : TokenCountResult {
        init {
            // A blank id throws IllegalArgumentException, so every result names its model.
            require(modelId.isNotBlank()) { "modelId must not be blank" }
            // Zero is allowed; only negative counts are rejected.
            require(inputTokens >= 0) { "inputTokens must not be negative" }
        }
    }

    /** No provider counting endpoint or supported local tokenizer was available. */
    data class Unsupported(override val modelId: String, val reason: String) : TokenCountResult {
        init {
            require(modelId.isNotBlank()) { "modelId must not be blank" }
            // An Unsupported result must always explain why no count was produced.
            require(reason.isNotBlank()) { "reason must not be blank" }
        }
    }
}
