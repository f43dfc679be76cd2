package com.altatix.aiagent.memory

/** The kind of a memory. */
enum class MemoryKind {
    /**
     * Only two kinds exist, so a when over them needs both branches.
     */
    FACT,

    NOTE,
}
