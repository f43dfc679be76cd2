package com.altatix.aiagent.prompt

/**
 * What happens when a context step fails.
 *
 * - [OMIT] (default): drop the block and continue.
 * - [FAIL]: fail instead of continuing without the block.
 */
enum class FailurePolicy {
    OMIT,
    /**
     * Choose FAIL when a turn must not continue without this block.
     */
    FAIL,
}
