package com.altatix.aiagent.guard

/**
 * Screened [text] together with the [verdict] reached for it.
 */
data class Screened(
    val text: String,
    val verdict: InjectionVerdict,
) {
    /** True when the verdict's risk is [InjectionRisk.BLOCKED]. */
    val withheld: Boolean get() = verdict.risk == InjectionRisk.BLOCKED
}
