/*
 * Builds model context from stored conversation entries in two steps. load walks a branch's
 * ancestry through the store, bounded by a count and shortened at a checkpoint anchor, and returns
 * an optional checkpoint plus the kept entries oldest first. project turns those entries into
 * messages, pairing each assistant tool-call message with the tool results that directly follow
 * it. Content flagged in earlier turns is replaced by fixed withheld notices, while entries whose
 * turn id equals the current turn pass through without withholding.
 */
package com.altatix.aiagent.internal.history

import com.altatix.aiagent.attachment.ImageHistory
import com.altatix.aiagent.internal.attachment.MediaHistory
import com.altatix.aiagent.internal.document.DocumentRendering
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.Message
import com.altatix.aiagent.message.ToolMessage
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.store.ConversationEntry
import com.altatix.aiagent.store.ConversationStore
import com.altatix.aiagent.tool.ToolResultHistoryPolicy
import com.altatix.aiagent.tool.ToolStatus

/** Turns stored conversation entries into the message list used as context, withholding content flagged in earlier turns. */
public class HistoryProjector(private val store: ConversationStore) {
    /**
     * The ancestry of [tipEntryId] bounded to the newest [maxEntries],
     * clipped at the first checkpointed anchor: if the bounded walk reaches it,
     * the covered prefix collapses into the anchor's checkpoint; otherwise, when
     * the bound cut the history short, a checkpoint from beyond the bound stands
     * in for what it truncated.
     */
    internal suspend fun load(conversationId: String, tipEntryId: String, maxEntries: Int): BranchView {
        val newestFirst = store.ancestors(conversationId, tipEntryId, maxEntries)
        val checkpoints = store.checkpoints(conversationId).associateBy { it.anchorEntryId }
        // The list is treated as newest first, so entries before cut are newer than the anchor and
        // the anchor itself is dropped; for [e5, e4, e3] with e4 anchored, cut is 1 and the view
        // holds e4's checkpoint plus [e5].
        val cut = newestFirst.indexOfFirst { it.id in checkpoints }
        if (cut >= 0) return BranchView(checkpoints.getValue(newestFirst[cut].id), newestFirst.subList(0, cut).asReversed())
        // A walk returning fewer than maxEntries was not cut short by the bound, so the whole
        // ancestry is kept with no checkpoint.
        if (newestFirst.size < maxEntries) return BranchView(null, newestFirst.asReversed())
        // Reached only when the walk filled the bound without meeting an anchor; the store is
        // given the loaded entries and known anchors to look past the bound.
        val usable = store.checkpointBeyond(conversationId, newestFirst, maxEntries, checkpoints)
        return BranchView(usable, newestFirst.asReversed())
    }

    public fun project(
        entries: List<ConversationEntry>,
        currentTurnId: String,
        policy: ToolResultHistoryPolicy,
        media: ImageHistory = ImageHistory.KEEP,
    ): List<Message> =
        ArrayList<Message>(entries.size).apply {
            // Everything before the first user message is skipped; with no user message nothing is emitted.
            var index = 0
            while (index < entries.size && entries[index].message !is UserMessage) index++
            while (index < entries.size) {
                val message = entries[index].message
                // Consumes the consecutive run of tool messages after this assistant message, so
                // they are never reached by the outer loop.
                if (message is AssistantMessage && message.toolCalls.isNotEmpty()) {
                    add(message)
                    val results = mutableMapOf<String, ToolMessage>()
                    var next = index + 1
                    while (next < entries.size && entries[next].message is ToolMessage) {
                        val result = entries[next].message as ToolMessage
                        val isCurrent = entries[next].turnId == currentTurnId
                        // A later result with the same callId overwrites an earlier one; a flagged
                        // result from the current turn is not withheld and still goes through the
                        // policy.
                        results[result.callId] = if (entries[next].flagged && !isCurrent) result.copy(text = WITHHELD_FLAGGED) else result.copy(text = policy.project(result, isCurrent))
                        next++
                    }
                    // Results are emitted in toolCalls order, results whose callId matches no call
                    // are dropped, and missing ones get a placeholder; calls a and b with only b
                    // stored give the assistant message, b's result, then the placeholder for a.
                    message.toolCalls.forEach { call ->
                        add(
                            results[call.id] ?: ToolMessage(
                                call.id,
                                call.name,
                                "[UNKNOWN] No result was recorded for this call. Its outcome is unknown; verify state before retrying.",
                                ToolStatus.UNKNOWN,
                            ),
                        )
                    }
                    // next already points past the tool run, so the shared index++ below must be
                    // skipped.
                    index = next
                    continue
                }
                // Only earlier-turn user messages get document withholding and media projection;
                // current-turn ones are added unchanged by the else branch.
                if (message is UserMessage && entries[index].turnId != currentTurnId) {
                    val withheld =
                        if (message.documents.none { it.flagged }) {
                            message
                        } else {
                            message.copy(
                                documents =
                                    message.documents.map { document ->
                                        if (document.flagged) {
                                            // The document header is kept so the model still sees
                                            // the name and type of the withheld document.
                                            document.copy(
                                                text = DocumentRendering.header(document.name, document.mimeType) + "\n" + WITHHELD_DOCUMENT,
                                            )
                                        } else {
                                            document
                                        }
                                    },
                            )
                        }
                    add(MediaHistory.project(withheld, media))
                } else if (message !is ToolMessage) {
                    // Tool messages not directly after an assistant tool-call message are dropped
                    // here.
                    add(message)
                }
                index++
            }
        }

    private companion object {
        const val WITHHELD_FLAGGED: String =
            "[content withheld: this result was flagged as a possible prompt injection in an earlier turn. " +
                "Call the tool again if it is still needed.]"

        const val WITHHELD_DOCUMENT: String =
            "[content withheld: this document was flagged as a possible prompt injection in an earlier turn. " +
                "Ask the user to attach it again if it is still needed.]"
    }
}
