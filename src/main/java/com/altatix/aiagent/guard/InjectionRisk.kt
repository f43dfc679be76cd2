package com.altatix.aiagent.guard

/** Severity assigned to a piece of untrusted content. */
enum class InjectionRisk {
    NONE,
    SUSPICIOUS,
    BLOCKED,
    ;

    /**
     * Compares declaration order, so reordering constants changes every severity comparison.
     */
    fun atLeast(other: InjectionRisk): Boolean = ordinal >= other.ordinal
}
