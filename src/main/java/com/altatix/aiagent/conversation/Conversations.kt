/*
 * Declares the facade for reading, listing, updating, deleting and following conversations. A
 * ConversationStore backs it, and an optional TurnEventStream supplies live turn events. The
 * companion's `of` builds the default implementation from both, plus a stale-turn timeout. Turn
 * ids come from a conversation id and a request id, so a caller that holds only its request id can
 * still follow a turn.
 */
package com.altatix.aiagent.conversation

import com.altatix.aiagent.event.StreamedEvent
import com.altatix.aiagent.event.TurnEventStream
import com.altatix.aiagent.internal.TurnIds
import com.altatix.aiagent.internal.conversation.DefaultConversations
import com.altatix.aiagent.store.ConversationPage
import com.altatix.aiagent.store.ConversationQuery
import com.altatix.aiagent.store.ConversationStore
import com.altatix.aiagent.store.ConversationSummary
import com.altatix.aiagent.store.ConversationUpdate
import com.altatix.aiagent.turn.AgentScope
import java.time.Duration
import kotlinx.coroutines.flow.Flow

interface Conversations {
    val store: ConversationStore
    val events: TurnEventStream?

    suspend fun thread(
        conversationId: String,
        fromEntryId: String? = null,
        turns: Int = 10,
        detail: ThreadDetail = ThreadDetail.MESSAGES,
        before: String? = null,
    ): ConversationThread?

    suspend fun get(conversationId: String): ConversationSummary?

    suspend fun list(
        scope: AgentScope,
        query: ConversationQuery = ConversationQuery(),
    ): ConversationPage

    /**
     * Returns null or an access kind whose canRead and canWrite decide what the scope may do.
     */
    suspend fun access(
        conversationId: String,
        scope: AgentScope,
    ): ConversationAccess?

    suspend fun update(
        conversationId: String,
        update: ConversationUpdate,
    ): ConversationSummary?

    suspend fun delete(conversationId: String): Boolean

    /**
     * Returns a Flow, so nothing is streamed until it is collected.
     */
    fun follow(
        conversationId: String,
        turnId: String,
        after: Long = 0,
        startTimeout: Duration = DEFAULT_START_TIMEOUT,
    ): Flow<StreamedEvent>

    /**
     * Addresses the turn by the request id that turnId combines with the conversation id.
     */
    fun followRequest(
        conversationId: String,
        requestId: String,
        after: Long = 0,
        startTimeout: Duration = DEFAULT_START_TIMEOUT,
    ): Flow<StreamedEvent>

    companion object {
        const val MAX_TURNS = 100
        const val MAX_TITLE_CHARS = 200
        // Defaults are 30 seconds for a followed turn to start and 30 minutes before a turn counts
        // as stale.
        val DEFAULT_START_TIMEOUT: Duration = Duration.ofSeconds(30)
        val DEFAULT_STALE_TURN_AFTER: Duration = Duration.ofMinutes(30)

        // Exposes TurnIds.turn so callers can compute the id that follow expects.
        fun turnId(
            conversationId: String,
            requestId: String,
        ): String = TurnIds.turn(conversationId, requestId)

        // Without an event stream, the default implementation gets null for live events.
        fun of(
            store: ConversationStore,
            events: TurnEventStream? = null,
            staleTurnAfter: Duration = DEFAULT_STALE_TURN_AFTER,
        ): Conversations = DefaultConversations(store, events, staleTurnAfter)
    }
}
