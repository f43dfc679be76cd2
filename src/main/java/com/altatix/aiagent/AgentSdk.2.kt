package com.altatix.aiagent

import com.altatix.aiagent.conversation.ConversationThread
import com.altatix.aiagent.conversation.Conversations
import com.altatix.aiagent.conversation.ThreadDetail
import com.altatix.aiagent.event.StreamedEvent
import com.altatix.aiagent.prompt.Prompts
import com.altatix.aiagent.turn.AgentScope
import com.altatix.aiagent.turn.StopOutcome
import kotlinx.coroutines.flow.Flow

/** Creates an [AgentSdk] through the standard Kotlin builder configuration block. */
public fun agentSdk(configure: AgentSdk.Builder.() -> Unit): AgentSdk = AgentSdk.builder().apply(configure).build()

/** Reads a page of a conversation's thread. */
public suspend fun AgentSdk.thread(
    conversationId: String,
    fromEntryId: String? = null,
    turns: Int = 10,
    detail: ThreadDetail = ThreadDetail.MESSAGES,
    before: String? = null,
): ConversationThread? = conversations.thread(conversationId, fromEntryId, turns, detail, before)

/** Follows events for a scoped turn from [after]. */
public fun AgentSdk.follow(conversationId: String, turnId: String, after: Long = 0): Flow<StreamedEvent> =
    conversations.follow(conversationId, turnId, after)

/** Follows events for a scoped request from [after]. */
public fun AgentSdk.followRequest(conversationId: String, requestId: String, after: Long = 0): Flow<StreamedEvent> =
    conversations.followRequest(conversationId, requestId, after)

/** Stops the turn that belongs to a scoped conversation request. */
public suspend fun AgentSdk.stopRequest(
    conversationId: String,
    requestId: String,
    scope: AgentScope,
): StopOutcome = stop(conversationId, Conversations.turnId(conversationId, requestId), scope)

/**
 * Creates a typed prompt instance from a resource-backed prompt interface.
 *
 * @param T prompt interface.
 * @return implementation created by the SDK prompt loader.
 */
public inline fun <reified T : Any> AgentSdk.prompts(): T = Prompts.create(T::class)
