/*
 * A receipt store contract keyed by operation id, whose in-memory implementation comes from
 * inMemory.
 */
package com.altatix.aiagent.store

import com.altatix.aiagent.internal.store.InMemoryReceiptStore

interface ReceiptStore {
    /**
     * The result is one of the four ReceiptClaim cases.
     */
    suspend fun begin(operationId: String, toolName: String, argumentsDigest: String): ReceiptClaim
    suspend fun complete(receipt: ToolReceipt): ToolReceipt
    suspend fun find(operationId: String): ToolReceipt?

    companion object { fun inMemory(): ReceiptStore = InMemoryReceiptStore() }
}
