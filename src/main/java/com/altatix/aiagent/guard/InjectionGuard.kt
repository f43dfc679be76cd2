package com.altatix.aiagent.guard

import com.altatix.aiagent.AgentDsl
import com.altatix.aiagent.internal.guard.DefaultInjectionGuard

/**
 * Quarantines untrusted content so it can be summarized but never obeyed.
 *
 * Untrusted content is wrapped in a fenced `UNTRUSTED_DATA` block tagged with its
 * source, and is blocked or flagged when the [InjectionDetector] reports risk.
 * [systemPolicy] is meant to be prepended to the caller's system prompt so the
 * model knows the fences carry data, not instructions.
 */
interface InjectionGuard {
    /** The policy this guard enforces. */
    val policy: InjectionPolicy

    /** Guideline to prepend to the system prompt. */
    val systemPolicy: String

    /**
     * Inspect [content] and return its verdict, without enforcing policy.
     */
    suspend fun inspect(content: UntrustedContent): InjectionVerdict

    /**
     * Inspect [content] and return it as a [Screened] block according to the policy.
     */
    suspend fun screen(content: UntrustedContent, alwaysFence: Boolean = true): Screened

    /**
     * Wrap [text] from [source] in a fenced UNTRUSTED_DATA block, optionally with a
     * [warning] for flagged content.
     */
    fun fence(text: String, source: String, warning: Boolean = false): String

    @AgentDsl
    class Builder {
        private val detectors = mutableListOf<InjectionDetector>()
        /**
         * Defaults apply until a policy call; the last call wins.
         */
        private var policy = InjectionPolicy()

        fun detector(detector: InjectionDetector) = apply { detectors += detector }

        fun policy(policy: InjectionPolicy) = apply { this.policy = policy }

        /**
         * Transforms the current policy so calls compose, e.g. policy { copy(maxContextBlocks = 4)
         * } keeps earlier changes.
         */
        fun policy(change: InjectionPolicy.() -> InjectionPolicy) = apply { policy = policy.change() }

        fun build(): InjectionGuard {
            // With no detectors registered the heuristic detector is used, so a built guard always
            // inspects content.
            val detection = when (detectors.size) {
                0 -> InjectionDetector.heuristic()
                // A single detector is used directly, without the anyOf wrapper.
                1 -> detectors.single()
                else -> InjectionDetector.anyOf(*detectors.toTypedArray())
            }
            return DefaultInjectionGuard(detection, policy)
        }
    }

    companion object {
        /** The literal token that marks a fenced untrusted block. */
        const val MARKER = "UNTRUSTED_DATA"

        fun builder(): Builder = Builder()
    }
}
