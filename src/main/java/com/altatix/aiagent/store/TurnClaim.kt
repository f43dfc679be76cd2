/*
 * Started and Existing carry a TurnRecord, while Busy carries only the id of the active turn.
 */
package com.altatix.aiagent.store

/** Result of conversation turn admission. */
sealed interface TurnClaim {
    data class Started(val turn: TurnRecord) : TurnClaim
    data class Existing(val turn: TurnRecord) : TurnClaim
    data class Busy(val activeTurnId: String) : TurnClaim
}
