package com.altatix.aiagent.memory

/** What a pending change will do when the user approves it. */
enum class MemoryOperation {
    /** Replace the memory's text. */
    UPDATE,

    /**
     * Only UPDATE may carry text; MemoryChange rejects text for ARCHIVE and FORGET.
     */
    ARCHIVE,

    FORGET,
}
