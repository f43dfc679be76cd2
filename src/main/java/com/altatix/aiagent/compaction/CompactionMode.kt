/*
 * Chooses between two compaction modes; declaration order makes BACKGROUND ordinal 0 and INLINE
 * ordinal 1.
 */
package com.altatix.aiagent.compaction

enum class CompactionMode {
    BACKGROUND,
    INLINE,
}
