package com.altatix.aiagent.internal.history

import com.altatix.aiagent.store.Checkpoint
import com.altatix.aiagent.store.ConversationEntry

/**
 * A single branch of a conversation and the checkpoint it builds upon.
 *
 * @property checkpoint the checkpoint on the branch, or null when there is none.
 * @property entries the branch entries.
 */
internal data class BranchView(
    val checkpoint: Checkpoint?,
    val entries: List<ConversationEntry>,
)
