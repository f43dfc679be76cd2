package com.altatix.aiagent.tool

/**
 * What running a tool does to the world. A [consequential] effect changes state, so it is not
 * repeated, run in parallel or retried without care.
 */
enum class ToolEffect(val consequential: Boolean) {
    /** Only reads; safe to repeat and to run in parallel. */
    READ(false),

    /** Reads, but changes the agent's own state (skills, unlocked tools). */
    STATEFUL_READ(false),

    /** Changes state outside the agent. */
    MUTATION(true),
}
