package com.altatix.aiagent.model

/** Where a token count came from. */
enum class TokenCountSource {
    /** A provider count-tokens endpoint or SDK countTokens call. */
    PROVIDER,

    /** A local tokenizer supplied by the application or a compatible integration module. */
    LOCAL_TOKENIZER,

    /** A heuristic estimate. */
    HEURISTIC,
}
