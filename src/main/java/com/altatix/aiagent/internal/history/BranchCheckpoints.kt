package com.altatix.aiagent.internal.history

import com.altatix.aiagent.store.Checkpoint
import com.altatix.aiagent.store.ConversationEntry
import com.altatix.aiagent.store.ConversationStore

/**
 * Searches [ancestors] of the window's tail for the nearest entry in [anchors] and returns its checkpoint,
 * or null when no ancestor is anchored.
 */
internal suspend fun ConversationStore.checkpointBeyond(
    conversationId: String,
    window: List<ConversationEntry>,
    step: Int,
    anchors: Map<String, Checkpoint>,
): Checkpoint? {
    // Fast path: with no anchors, no search can find anything.
    if (anchors.isEmpty()) return null

    // The search starts at the tail's parent, so the tail itself is never taken as the anchor; an
    // empty window returns null.
    var next = window.lastOrNull()?.parentId
    while (next != null) {
        // A batch size of at least 1 keeps each request moving up the chain.
        val ancestors = ancestors(conversationId, next, step.coerceAtLeast(1))
        // The nearest anchored ancestor wins.
        val nearestCovered = ancestors.firstOrNull { it.id in anchors }
        if (nearestCovered != null) return anchors.getValue(nearestCovered.id)
        // Ancestors come nearest first; the next batch starts at the parent of the last one.
        next = ancestors.lastOrNull()?.parentId
    }
    return null
}

/**
 * Walks the ancestors of the window's tail up to the nearest entry in [anchors].
 *
 * Returns that entry's checkpoint (null when none is found) and the entries passed on the way,
 * in walk order - closest to the tail first.
 */
internal suspend fun ConversationStore.branchBeyond(
    conversationId: String,
    window: List<ConversationEntry>,
    step: Int,
    anchors: Map<String, Checkpoint>,
): BranchBeyond {
    val newestFirst = ArrayList<ConversationEntry>()
    var next = window.lastOrNull()?.parentId
    while (next != null) {
        val ancestors = ancestors(conversationId, next, step.coerceAtLeast(1))
        val hit = ancestors.indexOfFirst { it.id in anchors }
        if (hit >= 0) {
            // Only entries closer than the anchored one are kept; the anchored entry is excluded.
            newestFirst += ancestors.subList(0, hit)
            return BranchBeyond(anchors.getValue(ancestors[hit].id), newestFirst)
        }
        newestFirst += ancestors
        next = ancestors.lastOrNull()?.parentId
    }
    // With no anchor found, newestFirst holds every ancestor walked.
    return BranchBeyond(null, newestFirst)
}
