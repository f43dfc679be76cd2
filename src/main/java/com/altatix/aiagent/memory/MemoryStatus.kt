/*
 * Lists the two statuses, ACTIVE and ARCHIVED, for classifying a memory.
 */
package com.altatix.aiagent.memory

enum class MemoryStatus {
    ACTIVE,
    ARCHIVED,
}
