package com.altatix.aiagent.memory

/**
 * What a memory tool hands back to the model.
 */
data class MemoryOutput(
    /** How the answer was reached, so the caller knows what the result means. */
    val action: Action,
    val memoryId: String,
    val text: String,
    val key: String? = null,
    val changeId: String? = null,
    val operation: MemoryOperation? = null,
) {
    /**
     * Every output carries exactly one action, and memoryId and text are non-null for each.
     */
    enum class Action {
        SAVED,

        PROPOSED,

        CONFIRMED,
    }
}
