/*
 * Immutable settings for injection screening; by default tool output is fenced and detector
 * failure counts as BLOCKED risk.
 */
package com.altatix.aiagent.guard

data class InjectionPolicy(
    val fenceToolOutput: Boolean = true,
    val quarantineConsequentialTools: Boolean = true,
    val riskOnDetectorFailure: InjectionRisk = InjectionRisk.BLOCKED,
    val userInput: UserInputAction = UserInputAction.IGNORE,
    val maxContextBlocks: Int = 8,
    val maxContextChars: Int = 32_000,
)
