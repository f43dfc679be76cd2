package com.altatix.aiagent.guard

import com.altatix.aiagent.internal.guard.HeuristicInjectionDetector
import com.altatix.aiagent.internal.guard.ModelInjectionDetector
import com.altatix.aiagent.model.ModelClient

/**
 * Classifies an [UntrustedContent] for prompt-injection and reports the risk found.
 */
fun interface InjectionDetector {
    suspend fun inspect(content: UntrustedContent): InjectionVerdict

    companion object {
        /** The local pattern-based detector. */
        fun heuristic(extraPatterns: List<Regex> = emptyList(), blockAt: Int = 2): InjectionDetector =
            HeuristicInjectionDetector(extraPatterns, blockAt)

        /** An advisory model-backed judge. */
        fun model(client: ModelClient, maxChars: Int = 12_000): InjectionDetector =
            ModelInjectionDetector(client, maxChars)

        /** Runs all [detectors] and reports the worst risk found (reasons concatenated). */
        fun anyOf(vararg detectors: InjectionDetector): InjectionDetector =
            InjectionDetector { content ->
                var worst = InjectionVerdict.CLEAN
                // With no detectors the loop never runs and the result stays CLEAN.
                for (detector in detectors) {
                    val verdict = detector.inspect(content)
                    // Ties also merge, so equal-risk reasons accumulate; lower-risk verdicts after
                    // the current worst are dropped.
                    if (verdict.risk.atLeast(worst.risk)) {
                        worst = InjectionVerdict(verdict.risk, worst.reasons + verdict.reasons)
                    }
                    // BLOCKED is the highest risk, so later detectors cannot change the outcome
                    // and are skipped.
                    if (worst.risk == InjectionRisk.BLOCKED) break
                }
                worst
            }
    }
}
