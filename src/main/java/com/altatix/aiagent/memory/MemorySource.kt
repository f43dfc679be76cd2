package com.altatix.aiagent.memory

/** Provenance of a memory record. */
enum class MemorySource {
    /** Stated directly by the user. */
    USER_STATED,
    /** Produced by inference rather than direct user statement. */
    INFERRED,
    /** Imported from another source. */
    IMPORTED,
}
