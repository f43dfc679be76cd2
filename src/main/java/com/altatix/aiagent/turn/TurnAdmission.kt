/*
 * Decides whether a turn may start. The settle hooks for the final result and token usage do
 * nothing by default.
 */
package com.altatix.aiagent.turn

import com.altatix.aiagent.message.TokenUsage

interface TurnAdmission {
    suspend fun admit(turn: TurnContext): TurnAdmissionDecision

    suspend fun settle(result: TurnResult) {}

    suspend fun settleUsage(turnId: String, conversationId: String, usage: TokenUsage) {}
}
