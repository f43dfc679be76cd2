package com.altatix.aiagent.internal.model

import com.altatix.aiagent.model.ReasoningEffort

/** Logs a [ReasoningMapping]'s "this effort is a no-op here" outcome in one level-gated spot. */
internal object ReasoningLog {
    private val logger: System.Logger = System.getLogger(ReasoningEffort::class.java.name)

    fun ignored(effort: ReasoningEffort, client: String?, why: String) {
        // The check avoids building the message when DEBUG is off; a null client reads as "a
        // model".
        if (logger.isLoggable(System.Logger.Level.DEBUG)) {
            logger.log(System.Logger.Level.DEBUG, "Reasoning effort $effort ignored for ${client ?: "a model"}: $why")
        }
    }
}
