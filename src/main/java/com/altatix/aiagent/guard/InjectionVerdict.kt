package com.altatix.aiagent.guard

/** The advisory outcome of inspecting one piece of untrusted content. */
data class InjectionVerdict(
    val risk: InjectionRisk,
    val reasons: List<String> = emptyList(),
) {
    companion object {
        /**
         * Shared NONE verdict with no reasons; anyOf starts from it.
         */
        val CLEAN = InjectionVerdict(InjectionRisk.NONE)
    }
}
