package com.altatix.aiagent.suggestion

/** A suggested follow-up prompt. */
data class Suggestion(
    val id: String,
    /** The prompt text the user sees. */
    val text: String,
)
