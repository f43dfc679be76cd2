package com.altatix.aiagent.internal.compaction

import com.altatix.aiagent.compaction.CompactionPolicy
import com.altatix.aiagent.compaction.Summarizer
import com.altatix.aiagent.compaction.SummaryRequest
import com.altatix.aiagent.compaction.TokenEstimator
import com.altatix.aiagent.guard.ContentOrigin
import com.altatix.aiagent.guard.InjectionGuard
import com.altatix.aiagent.guard.InjectionRisk
import com.altatix.aiagent.guard.UntrustedContent
import com.altatix.aiagent.internal.Digests
import com.altatix.aiagent.internal.attachment.MediaHistory
import com.altatix.aiagent.internal.history.branchBeyond
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.ToolMessage
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.store.Checkpoint
import com.altatix.aiagent.store.ConversationEntry
import com.altatix.aiagent.store.ConversationStore
import java.time.Clock

/**
 * Summarizes a conversation's past into a [Checkpoint], so the rolling
 * window can load the summary in place of the old messages.
 *
 * Thresholds are over the latest provider-reported input size and the
 * number of user turns since the last checkpoint.
 *
 * Only complete user turns are summarized, and the last retained turns stay
 * raw. The summarizer sees the prior summary (if any) plus only these new
 * complete turns.
 *
 * The checkpoint slot is claimed with a lease token before the summarizer
 * call, so concurrent runs skip instead of replacing a checkpoint.
 */
public class Compactor(
    private val store: ConversationStore,
    private val summarizer: Summarizer,
    public val policy: CompactionPolicy = CompactionPolicy(),
    private val estimator: TokenEstimator = TokenEstimator.CHARS_DIV_4,
    private val clock: Clock = Clock.systemUTC(),
    private val guard: InjectionGuard? = null
) {
    /**
     * Compacts the branch ending at [headEntryId]. [lastContextTokens] is
     * the latest provider-reported total input tokens, [leaseToken] this
     * run's owner token for the checkpoint slot, and [turnId] is passed on
     * to the summarizer.
     */
    public suspend fun compact(
        conversationId: String,
        headEntryId: String,
        lastContextTokens: Int,
        leaseToken: String,
        turnId: String? = null
    ): CompactionOutcome {
        // The raw history after the nearest checkpoint, newest-first.
        val ancestry = store.ancestors(conversationId, headEntryId, limit = policy.maxDepth)
        // Keyed by anchor entry id, so only checkpoints whose anchor lies on this branch can be
        // matched below.
        val checkpointsByAnchor = store.checkpoints(conversationId).associateBy { it.anchorEntryId }
        // Ancestry is newest-first, so the first match is the nearest checkpoint. If the head
        // itself is an anchor, the index is 0, the work list is empty and the run is skipped.
        val anchorIndex = ancestry.indexOfFirst { it.id in checkpointsByAnchor }

        val previous: Checkpoint?
        val newestFirstWork: List<ConversationEntry>
        when {
            anchorIndex >= 0 -> {
                // Nearest usable checkpoint; summarize the raw entries kept
                // newer than it.
                previous = checkpointsByAnchor.getValue(ancestry[anchorIndex].id)
                // The anchor entry itself is excluded because its content is already covered by
                // the previous summary.
                newestFirstWork = ancestry.subList(0, anchorIndex)
            }
            ancestry.size >= policy.maxDepth -> {
                // Longer than the cap with no checkpoint in reach: walk
                // further back along the branch.
                val beyond = store.branchBeyond(conversationId, ancestry, policy.maxDepth, checkpointsByAnchor)
                previous = beyond.checkpoint
                // Both lists are newest-first, so appending the older part keeps the whole list
                // newest-first.
                newestFirstWork = ancestry + beyond.newestFirst
            }
            else -> {
                // First compaction for a short-enough branch: summarize from
                // the very beginning.
                previous = null
                newestFirstWork = ancestry
            }
        }

        val work = newestFirstWork.asReversed() // oldest → newest
        // Each user message starts a turn, so these indices are turn boundaries. Entries before
        // the first user message belong to no turn.
        val userTurnStarts = work.indices.filter { work[it].message is UserMessage }
        // A null threshold disables that trigger; either trigger alone is enough to continue.
        val tokenTrigger = policy.triggerTokens?.let { lastContextTokens >= it } ?: false
        val turnTrigger = policy.triggerUserTurns?.let { userTurnStarts.size >= it } ?: false
        if (!tokenTrigger && !turnTrigger) return CompactionOutcome.Skipped("below thresholds")
        // At least one turn must remain beyond the retained ones, or there is nothing to
        // summarize.
        if (userTurnStarts.size <= policy.retainUserTurns) {
            return CompactionOutcome.Skipped("not enough turns to retain ${policy.retainUserTurns}")
        }
        // The last retainUserTurns turns stay raw; everything before the
        // first of them may be summarized.
        val firstRetainedTurnStart =
            userTurnStarts[userTurnStarts.size - policy.retainUserTurns]
        // The retained turns would start at the first entry, so no earlier entries exist to
        // summarize.
        if (firstRetainedTurnStart == 0) {
            return CompactionOutcome.Skipped("nothing before the retained turns")
        }
        // Cut at the latest turn boundary that fits within maxDepth, so a
        // long backlog is summarized over several checkpoints; if none fits,
        // take the earliest boundary.
        val eligible = userTurnStarts.filter { it in 1..firstRetainedTurnStart }
        // Boundary 0 is excluded, so the delta is never empty, and it always ends just before a
        // user message. For example, with turn starts [0, 4, 9, 15], one retained turn and
        // maxDepth 10, the eligible boundaries are [4, 9, 15], the cut is at 9, and entries 0..8
        // are summarized.
        val toIndex = eligible.lastOrNull { it <= policy.maxDepth } ?: eligible.first()
        val delta = work.subList(0, toIndex)                                  // new complete turns
        // The newest summarized entry becomes the anchor, so the next run finds this checkpoint as
        // the nearest one.
        val anchorEntry = delta.last()

        // Claim the checkpoint slot before summarizing. A slot with a live
        // lease or a committed checkpoint is skipped.
        val claimed = store.claimCheckpoint(
            conversationId,
            anchorEntry.id,
            leaseToken,
            policy.leaseFor,
            clock.instant()
        )
        if (!claimed) {
            return CompactionOutcome.Skipped("checkpoint exists or is being written")
        }

        try {
            val summary =
                summarizer.summarize(
                    SummaryRequest(
                        conversationId = conversationId,
                        previousSummary = previous?.summary,
                        transcript = transcript(delta),
                        maxOutputTokens = policy.maxSummaryTokens,
                        turnId = turnId
                    )
                )
            // Fail closed: a blank summary would persist an empty checkpoint and
            // drop the older history. Treat it as a failed attempt so the
            // lease is released and a later turn can retry.
            require(summary.isNotBlank()) { "summarizer returned a blank summary" }
            val summaryTokens = estimator.estimate(summary)
            // The summary re-enters context next turn, so scan + budget-check it.
            guard?.let { g ->
                val verdict = g.inspect(
                    UntrustedContent(summary, ContentOrigin.CONTEXT, source = "conversation-summary")
                )
                // A failed check throws, which reaches the catch below, so the lease is released.
                check(verdict.risk == InjectionRisk.NONE) {
                    "the summary was flagged as a possible prompt injection (${verdict.reasons.joinToString()})"
                }
            }
            // Enforce the budget, with slack only for the token estimator.
            require(summaryTokens <= policy.maxSummaryTokens * 2) {
                "summary of ~$summaryTokens tokens exceeds the ${policy.maxSummaryTokens}-token budget"
            }

            // The id depends only on the conversation and the anchor, so a retry on the same
            // anchor produces the same id.
            val checkpoint = Checkpoint(
                id = "ckpt_" + Digests.id(conversationId, anchorEntry.id),
                conversationId = conversationId,
                anchorEntryId = anchorEntry.id,
                summary = summary,
                tokenEstimate = summaryTokens,
                createdAt = clock.instant()
            )
            // Commit over our own lease. saveCheckpoint returns false when the
            // lease was lost; the slot is then left to its new holder.
            val committed = store.saveCheckpoint(checkpoint, leaseToken)
            return if (committed) {
                CompactionOutcome.Compacted(checkpoint, delta.size)
            } else {
                CompactionOutcome.Skipped("lease lost before the checkpoint was saved")
            }
        } catch (e: Throwable) {
            // Failed attempt: free the slot so a later turn can retry.
            store.releaseCheckpoint(conversationId, anchorEntry.id, leaseToken)
            // The error is rethrown after release, so callers still see the failure, including
            // cancellation.
            throw e
        }
    }

    /**
     * Each entry becomes one block, and blocks are joined with newlines in oldest-to-newest order.
     */
    private fun transcript(entries: List<ConversationEntry>): String = entries.joinToString("\n") { e ->
        // Flagged content is untrusted: name it but withhold it from the
        // summarizer, and clip output everywhere else so a single huge
        // tool result cannot dominate the summarizer input.
        if (e.flagged) {
            // A flagged entry that is not a tool message gets an empty name.
            val name = (e.message as? ToolMessage)?.toolName ?: ""
            return@joinToString "TOOL $name: [withheld: flagged as a possible prompt injection]"
        }
        when (val m = e.message) {
            is UserMessage -> buildString {
                append("USER: ").append(m.text)
                // "USER:" is the author, so a document's content lands in the
                // same role rather than spoofing a later speaker. Flagged
                // documents are named but withheld, like flagged tool output.
                for (doc in m.documents) {
                    // A document without a name is labelled by its MIME type.
                    append("\n  attached ").append(doc.name ?: doc.mimeType).append(": ")
                    append(
                        if (doc.flagged) {
                            "[withheld: flagged as a possible prompt injection]"
                        } else {
                            // Each document is clipped on its own, so several documents can
                            // together exceed the clip length.
                            doc.text.take(policy.toolOutputClipChars)
                        }
                    )
                }
                for (line in MediaHistory.transcript(m, policy.toolOutputClipChars)) {
                    append("\n  attached ").append(line)
                }
            }
            is AssistantMessage -> buildString {
                append("ASSISTANT: ").append(m.text)
                // Only the arguments are clipped; the tool name is kept whole.
                for (c in m.toolCalls) {
                    append("\n  called ").append(c.name).append(' ')
                        .append(c.arguments.take(policy.toolOutputClipChars))
                }
            }
            is ToolMessage -> "TOOL ${m.toolName} [${m.status}]: ${m.text.take(policy.toolOutputClipChars)}"
        }
    }
}
