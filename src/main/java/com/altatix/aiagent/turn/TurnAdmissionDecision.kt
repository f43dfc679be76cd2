/*
 * Admission either admits the turn or rejects it. Reject carries a text reason.
 */
package com.altatix.aiagent.turn

sealed interface TurnAdmissionDecision {
    data object Admit : TurnAdmissionDecision

    data class Reject(val reason: String) : TurnAdmissionDecision
}
