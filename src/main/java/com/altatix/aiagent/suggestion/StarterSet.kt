package com.altatix.aiagent.suggestion

import java.time.Instant

/** One generation pass, cached under its [bucket]. */
data class StarterSet(
    val bucket: String,
    /** The language the set was generated in. */
    val language: String?,
    val starters: List<Starter>,
    val generatedAt: Instant,
    /** True when the set holds fallback starters. */
    val fromFallback: Boolean = false,
)
