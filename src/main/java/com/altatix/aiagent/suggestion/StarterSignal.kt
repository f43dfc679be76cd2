package com.altatix.aiagent.suggestion

/** A topic from the user's conversations together with the evidence for it. */
data class StarterSignal(
    val topic: String,
    val evidence: String,
)
