package com.altatix.aiagent.execution

import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.turn.RejectionReason
import com.altatix.aiagent.turn.TurnResult

/** Outcome of beginning a turn; fields other than [status] and [turnId] fall back to defaults when unset. */
data class BeginTurnOutput(
    val status: BeginStatus,
    val turnId: String,
    val userEntryId: String = "",
    val activeSkills: List<String> = emptyList(),
    val tainted: Boolean = false,
    val maxIterations: Int = 0,
    val maxToolCalls: Int = 0,
    val remindAt: List<Int> = emptyList(),
    val stopAt: Int = Int.MAX_VALUE,
    val compactionEnabled: Boolean = false,
    val result: TurnResult? = null,
    val reason: String? = null,
    val rejection: RejectionReason? = null,
    val usage: TokenUsage = TokenUsage.ZERO,
    // Number of tools the agent may unlock this turn; 0 by default.
    val maxUnlockedTools: Int = 0,
)
