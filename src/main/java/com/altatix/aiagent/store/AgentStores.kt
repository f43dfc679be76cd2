/*
 * Groups a conversation store and a receipt store behind one interface, with factories that wrap
 * given stores or build in-memory ones.
 */
package com.altatix.aiagent.store

public interface AgentStores {

    public val conversations: ConversationStore

    public val receipts: ReceiptStore

    public companion object {

        /**
         * Returns an anonymous implementation that exposes the given stores unchanged; its
         * toString lists both.
         */
        public fun of(
            conversations: ConversationStore,
            receipts: ReceiptStore,
        ): AgentStores = object : AgentStores {
            override val conversations = conversations
            override val receipts = receipts

            override fun toString(): String = "AgentStores($conversations, $receipts)"
        }

        public fun inMemory(): AgentStores = of(
            conversations = ConversationStore.inMemory(),
            receipts = ReceiptStore.inMemory(),
        )
    }
}
