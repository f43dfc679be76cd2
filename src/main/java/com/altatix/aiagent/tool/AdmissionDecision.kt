/*
 * Outcome of an admission check: admit, or refuse with a stated reason.
 */
package com.altatix.aiagent.tool

sealed interface AdmissionDecision {
    data object Admit : AdmissionDecision

    data class Refuse(val reason: String) : AdmissionDecision
}
