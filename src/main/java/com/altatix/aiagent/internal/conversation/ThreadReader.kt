/*
 * Reads one page of a conversation as a list of turns, newest page first, continuing older pages
 * through an encoded cursor. `read` picks a tip (cursor entry, explicit entry or stored head) and
 * walks stored ancestors newest first in pages, grouping entries into per-turn chunks that a user
 * message closes. Each chunk is then rebuilt oldest first into a `ThreadTurn` from its entries and
 * its turn record. Only on the newest page, a not-yet-completed turn hanging below the tip is read
 * forward from its record and appended last. `detail` decides how much of each turn's reasoning,
 * tool calls and results shows.
 */
package com.altatix.aiagent.internal.conversation

import com.altatix.aiagent.conversation.ConversationThread
import com.altatix.aiagent.conversation.Conversations
import com.altatix.aiagent.conversation.ThreadAttachment
import com.altatix.aiagent.conversation.ThreadDetail
import com.altatix.aiagent.conversation.ThreadReply
import com.altatix.aiagent.conversation.ThreadStep
import com.altatix.aiagent.conversation.ThreadTurn
import com.altatix.aiagent.conversation.ThreadUserMessage
import com.altatix.aiagent.internal.TurnIds
import com.altatix.aiagent.internal.runtime.abandonedResult
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.message.ToolMessage
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.store.ConversationEntry
import com.altatix.aiagent.store.ConversationStore
import com.altatix.aiagent.store.TurnRecord
import com.altatix.aiagent.store.TurnStatus
import com.altatix.aiagent.turn.CompletionVerdict

/**
 * Builds a [ConversationThread] by walking the message history newest-first and
 * grouping entries per turn.
 */
internal class ThreadReader(private val store: ConversationStore) {
    /**
     * `turns` counts every turn on the page, the trailing one included, and must lie in
     * 1..`Conversations.MAX_TURNS`; `before` is a cursor string from an earlier page's
     * older-cursor value.
     */
    suspend fun read(
        conversationId: String,
        fromEntryId: String?,
        turns: Int,
        detail: ThreadDetail,
        before: String?,
    ): ConversationThread {
        require(turns in 1..Conversations.MAX_TURNS) {
            "turns must be between 1 and ${Conversations.MAX_TURNS}"
        }
        // The decoded cursor gives the entry to resume from and whether a checkpoint anchor was
        // already passed on newer pages.
        val cursor = before?.let(ThreadCursor.Companion::decode)
        var state = store.state(conversationId)
        // A trailing turn (not completed) hangs directly below the page tip and is read forward from
        // its record. Only the newest page looks for it.
        var trailing: TurnRecord? = null
        if (cursor == null) {
            // Bounded retries: a candidate that completes while being read may already have moved
            // the head, so the state is read again, at most `SNAPSHOT_ATTEMPTS` times.
            for (attempt in 1..SNAPSHOT_ATTEMPTS) {
                val candidate = trailingCandidate(conversationId, state.activeTurnId) ?: break
                // A candidate whose parent is not the tip hangs elsewhere in the history and is
                // not trailing.
                if (candidate.parentEntryId != (fromEntryId ?: state.headEntryId)) break
                if (candidate.status != TurnStatus.COMPLETED) {
                    trailing = candidate
                    break
                }
                // With an explicit `fromEntryId` the tip ignores the state, so a re-read cannot
                // change the outcome.
                if (fromEntryId != null) break
                // The candidate completed meanwhile: re-read the state and retry if it moved.
                val again = store.state(conversationId)
                // Unchanged state means the completed candidate is not part of the history below
                // the head yet, so retrying gains nothing.
                if (again == state) break
                state = again
            }
        }
        val tip = cursor?.entryId ?: fromEntryId ?: state.headEntryId
        // The trailing turn occupies one of the page's turns, so the completed-history part shrinks.
        val wanted = if (trailing != null) turns - 1 else turns
        // Checkpoint anchors are read once per request to mark summarized entries while walking.
        val anchors = store.checkpoints(conversationId).map { it.anchorEntryId }.toSet()
        // Summarization is sticky: once an anchor has been passed, that entry and every older one
        // is marked.
        var summarized = cursor?.summarized ?: false
        val chunks = ArrayList<EntryChunk>()
        var next: String? = tip.takeIf { wanted > 0 }
        // Example: `turns` = 1 with a trailing turn gives `wanted` = 0, so no walk runs and the
        // older cursor points at the tip itself, unsummarized.
        var older: ThreadCursor? = if (wanted == 0 && tip != null) ThreadCursor(tip, false) else null
        var started = 0

        walk@ while (next != null) {
            val page = store.ancestors(conversationId, next, PAGE_SIZE)
            if (page.isEmpty()) break
            for (entry in page) {
                if (entry.id in anchors) summarized = true
                // Entries arrive newest first, so a user message closes its turn's chunk.
                val chunk = chunks.lastOrNull()?.takeIf { it.turnId == entry.turnId && !it.closed }
                    ?: EntryChunk(entry.turnId).also { chunks.add(it) }
                // `summarized` is overwritten per entry, so a chunk ends with the value at its
                // oldest entry, its user message.
                chunk.entries.add(entry)
                chunk.summarized = summarized
                if (entry.message is UserMessage) {
                    chunk.closed = true
                    // `started` counts closed turns; the older cursor resumes at the closing user
                    // message's parent and stays null when that message has no parent.
                    if (++started == wanted) {
                        older = entry.parentId?.let { ThreadCursor(it, summarized) }
                        break@walk
                    }
                }
            }
            // A page may end mid-turn; the next page continues from its oldest entry's parent, and
            // a chunk never closed by a user message is still built.
            next = page.last().parentId
        }

        // Chunks and their entries were gathered newest first, so both are reversed into
        // chronological order; a turn without a record is still built.
        val built = chunks.asReversed().map { chunk ->
            build(
                chunk.turnId,
                store.findTurn(conversationId, chunk.turnId),
                chunk.entries.asReversed(),
                chunk.summarized,
                detail,
            )
        }
        // The trailing turn is never marked summarized.
        val trailingTurn = trailing?.let { record ->
            build(record.turnId, record, forwardEntries(record), false, detail)
        }
        // The trailing turn, if any, is always the last turn of the page.
        return ConversationThread(
            conversationId,
            state.headEntryId,
            tip,
            built + listOfNotNull(trailingTurn),
            older?.encode(),
            state.activeTurnId,
        )
    }

    private suspend fun trailingCandidate(
        conversationId: String,
        activeTurnId: String?,
    ): TurnRecord? {
        // An active turn takes precedence over the conversation's last turn id.
        val turnId = activeTurnId ?: lastTurnId(conversationId) ?: return null
        return store.findTurn(conversationId, turnId)
    }

    /**
     * Stores that throw `UnsupportedOperationException` here fall back to active-turn detection
     * only.
     */
    private suspend fun lastTurnId(conversationId: String): String? =
        try {
            store.conversation(conversationId)?.lastTurnId
        } catch (_: UnsupportedOperationException) {
            null
        }

    /** Reads a turn's entries in order from its record: the user message, then each iteration's answer and tool results. */
    private suspend fun forwardEntries(record: TurnRecord): List<ConversationEntry> {
        val conversationId = record.conversationId
        val entries = ArrayList<ConversationEntry>()
        store.entry(conversationId, record.userEntryId)?.let(entries::add)
        // Iterations are numbered from 1; reading stops at the first missing answer or at an
        // answer with no tool calls, and missing tool entries are skipped.
        for (iteration in 1..MAX_ITERATIONS) {
            val answer = store.entry(conversationId, TurnIds.assistantEntry(record.turnId, iteration))
                ?: return entries
            entries += answer
            val calls = (answer.message as? AssistantMessage)?.toolCalls ?: emptyList()
            if (calls.isEmpty()) return entries
            calls.forEach { call ->
                store.entry(conversationId, TurnIds.toolEntry(record.turnId, iteration, call.id))?.let(entries::add)
            }
        }
        return entries
    }

    /**
     * The first user message becomes the turn's user message, and the reply is the latest
     * assistant message without tool calls.
     */
    private fun build(
        turnId: String,
        record: TurnRecord?,
        entries: List<ConversationEntry>,
        summarized: Boolean,
        detail: ThreadDetail,
    ): ThreadTurn {
        val steps = ArrayList<ThreadStep>()
        val showSteps = detail != ThreadDetail.MESSAGES
        val full = detail == ThreadDetail.FULL
        var user: ThreadUserMessage? = null
        var reply: ThreadReply? = null
        // Tool call id -> index of its step, for the current assistant message only.
        val open = HashMap<String, Int>()
        for (entry in entries) {
            when (val message = entry.message) {
                is UserMessage -> {
                    if (user == null) {
                        user = ThreadUserMessage(entry.id, message.text, attachments(message), entry.createdAt)
                    }
                }
                is AssistantMessage -> {
                    // Tool results pair only with calls of the assistant message just before them.
                    open.clear()
                    if (showSteps && !message.thinking.isNullOrBlank()) {
                        steps += ThreadStep.Reasoning(entry.id, message.thinking)
                    }
                    if (message.toolCalls.isEmpty()) {
                        reply = ThreadReply(entry.id, message.text, entry.createdAt)
                    } else {
                        // A later assistant message that calls tools clears any earlier reply.
                        reply = null
                        if (showSteps && message.text.isNotBlank()) {
                            steps += ThreadStep.Text(entry.id, message.text)
                        }
                        // In MESSAGES detail no tool-call steps exist, so `open` stays empty and
                        // every tool message is ignored.
                        if (showSteps) {
                            message.toolCalls.forEach { call ->
                                open[call.id] = steps.size
                                steps += ThreadStep.ToolCall(
                                    entry.id,
                                    call.id,
                                    call.name,
                                    if (full) call.arguments else null,
                                )
                            }
                        }
                    }
                }
                is ToolMessage -> {
                    // A tool message whose call id is not open adds nothing.
                    val index = open[message.callId]
                    if (index != null) {
                        val step = steps[index] as ThreadStep.ToolCall
                        // The result text is kept only in full detail and only when the entry is
                        // not flagged.
                        steps[index] = step.copy(
                            status = message.status,
                            flagged = entry.flagged,
                            result = message.text.takeIf { full && !entry.flagged },
                        )
                    }
                }
            }
        }
        // Record result first; a FAILED record without one gets a synthesized abandoned result;
        // otherwise null.
        val recorded = record?.result
            ?: record?.takeIf { it.status == TurnStatus.FAILED }?.let {
                abandonedResult(it.conversationId, it.turnId)
            }
        // Outside full detail, raw error text is replaced by a generic message.
        val result = if (full) {
            recorded
        } else {
            // Only an existing error is replaced; a result without an error is kept unchanged.
            recorded?.let { turnResult ->
                turnResult.copy(error = turnResult.error?.let { errorMessage(turnResult.verdict) })
            }
        }
        return ThreadTurn(
            turnId,
            record?.requestId,
            record?.agentName,
            record?.status ?: TurnStatus.COMPLETED,
            summarized,
            user,
            steps,
            reply,
            result,
            result?.verdict,
            result?.usage ?: entries.mapNotNull { it.usage }.fold(TokenUsage.ZERO, TokenUsage::plus),
            record?.startedAt,
            record?.completedAt,
        )
    }

    /** Attachments plus extracted documents that don't duplicate an attachment by name and type. */
    private fun attachments(message: UserMessage): List<ThreadAttachment> {
        // A document is dropped when an attachment has both the same name and the same MIME type.
        val files = message.attachments.map { ThreadAttachment(it.mimeType, it.name, it.ref, it.url) }
        val documents = message.documents
            .filter { document -> files.none { it.name == document.name && it.mimeType == document.mimeType } }
            .map { ThreadAttachment(it.mimeType, it.name) }
        return files + documents
    }

    /**
     * Mutable accumulator for one turn's entries during the walk, held newest first.
     */
    private class EntryChunk(val turnId: String) {
        val entries = ArrayList<ConversationEntry>()
        var closed = false
        var summarized = false
    }

    private companion object {
        /**
         * Entries fetched per `ancestors` call.
         */
        const val PAGE_SIZE = 200
        /**
         * Upper bound on iterations read forward for a trailing turn.
         */
        const val MAX_ITERATIONS = 1000
        const val SNAPSHOT_ATTEMPTS = 5

        /**
         * Maps a verdict to the generic error text shown outside full detail; CRASHED and FINISHED
         * share one message.
         */
        fun errorMessage(verdict: CompletionVerdict): String = when (verdict) {
            CompletionVerdict.QUOTA_EXHAUSTED -> "The usage limit was reached."
            CompletionVerdict.HIT_ITERATION_CAP -> "The answer took too many steps and was stopped."
            CompletionVerdict.REJECTED -> "The message was not accepted."
            CompletionVerdict.STOPPED_EARLY -> "The answer was stopped early."
            CompletionVerdict.CRASHED, CompletionVerdict.FINISHED -> "Something went wrong while answering."
        }
    }
}
