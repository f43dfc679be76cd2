/*
 * Outcomes that ReceiptStore.begin returns; only Completed carries a stored ToolReceipt.
 */
package com.altatix.aiagent.store

sealed interface ReceiptClaim {
    data object Started : ReceiptClaim
    data class Completed(val receipt: ToolReceipt) : ReceiptClaim
    data object InFlight : ReceiptClaim
    data object Mismatch : ReceiptClaim
}
