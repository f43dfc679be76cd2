package com.altatix.aiagent.internal.history

import com.altatix.aiagent.store.Checkpoint
import com.altatix.aiagent.store.ConversationEntry

/**
 * The nearest checkpoint behind a window's tail, and the entries walked before reaching it.
 * [newestFirst] keeps the walk order - closest to the tail first, the checkpoint's own entry excluded.
 */
internal class BranchBeyond(
    val checkpoint: Checkpoint?,
    val newestFirst: List<ConversationEntry>,
)
