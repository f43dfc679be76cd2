/*
 * Tracks tool calls by operation id in two maps: claims hold the first tool name and argument
 * digest seen for an id, receipts hold finished results. begin reads both, so a repeat of the same
 * call learns whether its receipt is still pending or already stored.
 */
package com.altatix.aiagent.internal.store

import com.altatix.aiagent.store.ReceiptClaim
import com.altatix.aiagent.store.ReceiptStore
import com.altatix.aiagent.store.ToolReceipt
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory [ReceiptStore].
 *
 * [begin] is race-free via [ConcurrentHashMap.putIfAbsent]; [complete] is a first-writer-wins
 * [ConcurrentHashMap.putIfAbsent] — once a receipt exists it is returned unchanged, never
 * overwritten.
 */
public class InMemoryReceiptStore : ReceiptStore {
    /**
     * Compared by value, so a retry with the same tool and digest equals the stored claim.
     */
    private data class Claim(
        val toolName: String,
        val digest: String,
    )

    private val claims = ConcurrentHashMap<String, Claim>()
    private val receipts = ConcurrentHashMap<String, ToolReceipt>()

    override suspend fun begin(
        operationId: String,
        toolName: String,
        argumentsDigest: String,
    ): ReceiptClaim {
        val mine = Claim(toolName, argumentsDigest)
        val claim = claims.putIfAbsent(operationId, mine) ?: return ReceiptClaim.Started
        /**
         * A different tool or digest reusing an existing id yields Mismatch.
         */
        if (claim != mine) return ReceiptClaim.Mismatch
        val receipt = receipts[operationId]
        return if (receipt != null) ReceiptClaim.Completed(receipt) else ReceiptClaim.InFlight
    }

    override suspend fun complete(receipt: ToolReceipt): ToolReceipt = receipts.putIfAbsent(receipt.operationId, receipt) ?: receipt

    override suspend fun find(operationId: String): ToolReceipt? = receipts[operationId]

    public fun all(): List<ToolReceipt> = receipts.values.sortedBy { it.completedAt }
}
