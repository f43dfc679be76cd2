package com.altatix.aiagent

import com.altatix.aiagent.attachment.AttachmentOptions
import com.altatix.aiagent.attachment.AttachmentStore
import com.altatix.aiagent.compaction.CompactionMode
import com.altatix.aiagent.compaction.CompactionPolicy
import com.altatix.aiagent.compaction.Summarizer
import com.altatix.aiagent.conversation.ConversationThread
import com.altatix.aiagent.conversation.Conversations
import com.altatix.aiagent.conversation.ThreadDetail
import com.altatix.aiagent.document.DocumentOptions
import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.event.AgentEventListener
import com.altatix.aiagent.event.StreamedEvent
import com.altatix.aiagent.event.TurnEventStream
import com.altatix.aiagent.execution.AgentRegistry
import com.altatix.aiagent.execution.AgentSteps
import com.altatix.aiagent.execution.TurnExecutor
import com.altatix.aiagent.guard.InjectionGuard
import com.altatix.aiagent.internal.runtime.DefaultAgentSdk
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelOptions
import com.altatix.aiagent.model.ModelRouter
import com.altatix.aiagent.model.Models
import com.altatix.aiagent.prompt.Prompts
import com.altatix.aiagent.store.AgentStores
import com.altatix.aiagent.store.ConversationStore
import com.altatix.aiagent.store.ReceiptStore
import com.altatix.aiagent.tool.ToolAdmission
import com.altatix.aiagent.turn.AgentLimits
import com.altatix.aiagent.turn.AgentScope
import com.altatix.aiagent.turn.StopOutcome
import com.altatix.aiagent.turn.TurnAdmission
import com.altatix.aiagent.turn.TurnRequest
import com.altatix.aiagent.turn.TurnResult
import com.fasterxml.jackson.databind.ObjectMapper
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.StreamingChatModel
import java.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/** Factories and implicit wiring for the SDK root. */
public interface AgentSdk {
    /** @see [AgentSdk.builder] */
    @AgentDsl
    public class Builder internal constructor() {
        /**
         * Blocks run in registration order, so a later call to a setter here applies after an
         * earlier one.
         */
        private val defaults = mutableListOf<AgentBuilder.() -> Unit>()
        private var conversationStore: ConversationStore? = null
        private var receiptStore: ReceiptStore? = null
        private var eventStream: TurnEventStream? = null

        /** Apply a default configuration block to every agent declared by this root. */
        public fun defaults(block: AgentBuilder.() -> Unit): Builder = apply { defaults += block }

        /** Install one plugin into every agent declared by this root. */
        public fun <Config : Any> install(plugin: AgentPlugin<Config>, configure: Config.() -> Unit = {}): Builder =
            defaults { install(plugin, configure) }

        /** Use one provider/model id for every child agent declared by this root. */
        public fun model(id: String, configure: ModelOptions.() -> Unit = {}): Builder {
            // The id is resolved once, here, and the same client is handed to every agent this
            // root declares. Errors from Models.of therefore surface at this call, not in build().
            val client = Models.of(id, configure)
            return defaults { model(client) }
        }

        /** Use one prepared model client for every child agent declared by this root. */
        public fun model(client: ModelClient): Builder = defaults { model(client) }

        /** Use LangChain4j chat models for every child agent declared by this root. */
        public fun model(
            chatModel: ChatModel,
            streamingChatModel: StreamingChatModel? = null,
            modelId: String? = null,
        ): Builder = defaults { model(chatModel, streamingChatModel, modelId) }

        /** Provide a model router used by every child agent declared by this root. */
        public fun models(router: ModelRouter): Builder = defaults { models(router) }

        /** Use one store pair for every child agent declared by this root. */
        public fun stores(stores: AgentStores): Builder {
            // Both fields are recorded as well as pushed into defaults, because build() needs the
            // conversation store for the root's conversations service.
            conversationStore = stores.conversations
            receiptStore = stores.receipts
            return defaults { stores(stores) }
        }

        /** Use one conversation store for every child agent declared by this root. */
        public fun conversationStore(store: ConversationStore): Builder = apply {
            // Mirrored into the field so build() uses this store for the root's conversations
            // service and does not create an in-memory one.
            conversationStore = store
            defaults += { conversationStore(store) }
        }

        /** Use one receipt store for every child agent declared by this root. */
        public fun receiptStore(store: ReceiptStore): Builder = apply {
            // Mirrored into the field so build() wires this store instead of a fresh in-memory
            // one.
            receiptStore = store
            defaults += { receiptStore(store) }
        }

        /** Use one event stream for every child agent declared by this root. */
        public fun eventStream(stream: TurnEventStream): Builder {
            // The stream is kept as a field rather than added to defaults so that build() can
            // still drop it if noEventStream() follows.
            eventStream = stream
            recordEvents = true
            return this
        }

        /**
         * Starts as true, so a root built without any event-stream call gets a fresh in-memory
         * stream.
         */
        private var recordEvents = true

        /** Return no replayable event stream from the built root. */
        public fun noEventStream(): Builder {
            // Clearing the field alone would not be enough, because build() falls back to an
            // in-memory stream while recordEvents is true.
            eventStream = null
            recordEvents = false
            return this
        }

        /** Use one executor for every child agent declared by this root. */
        public fun executor(executor: TurnExecutor): Builder = defaults { executor(executor) }

        public fun injectionGuard(guard: InjectionGuard): Builder = defaults { injectionGuard(guard) }

        public fun compaction(
            policy: CompactionPolicy = CompactionPolicy(),
            summarizer: Summarizer? = null,
            mode: CompactionMode = CompactionMode.BACKGROUND,
        ): Builder = defaults { compaction(policy, summarizer, mode) }

        /** Use one coroutine scope for background compaction in every child agent declared by this root. */
        public fun compactionScope(scope: CoroutineScope): Builder = defaults { compactionScope(scope) }

        /** Use one limit set for every child agent declared by this root. */
        public fun limits(limits: AgentLimits): Builder = defaults { limits(limits) }

        /** Use one document registry/options set for every child agent declared by this root. */
        public fun documents(options: DocumentOptions): Builder = defaults { documents(options) }

        /** Use one document registry/options set for every child agent declared by this root. */
        public fun documents(configure: DocumentOptions.Builder.() -> Unit): Builder = defaults { documents(configure) }

        /** Use one attachment store for every child agent declared by this root. */
        public fun attachments(store: AttachmentStore): Builder = defaults { attachments(store) }

        /** Use one attachment registry/options set for every child agent declared by this root. */
        public fun attachments(options: AttachmentOptions): Builder = defaults { attachments(options) }

        /** Use one attachment registry/options set for every child agent declared by this root. */
        public fun attachments(configure: AttachmentOptions.Builder.() -> Unit): Builder =
            defaults { attachments(configure) }

        public fun toolAdmission(admission: ToolAdmission): Builder = defaults { toolAdmission(admission) }

        public fun turnAdmission(admission: TurnAdmission): Builder = defaults { turnAdmission(admission) }

        public fun listener(listener: AgentEventListener): Builder = defaults { listener(listener) }

        public fun objectMapper(mapper: ObjectMapper): Builder = defaults { objectMapper(mapper) }

        public fun clock(clock: Clock): Builder = defaults { clock(clock) }

        /**
         * Assemble the root. Conversation and receipt stores default to fresh in-memory ones; the event
         * stream defaults to an in-memory one unless [noEventStream] was called last.
         */
        public fun build(): AgentSdk {
            // Each build() call without a configured store creates its own in-memory stores, so
            // two roots built from one builder share no conversations, receipts or events.
            val store = conversationStore ?: ConversationStore.inMemory()
            val receipts = receiptStore ?: ReceiptStore.inMemory()
            // Null only when noEventStream() was the most recent event-stream call, because
            // eventStream() turns recording back on.
            val events = if (recordEvents) eventStream ?: TurnEventStream.inMemory() else null
            return DefaultAgentSdk(
                defaults = listOf<AgentBuilder.() -> Unit> {
                    conversationStore(store)
                    receiptStore(receipts)
                    if (events != null) eventStream(events)
                } + defaults,
                store = store,
                events = events,
            )
        }
    }

    /**
     * The builder constructor is internal, so this is the public way to start configuring an SDK.
     */
    public companion object {
        /** Start configuring an SDK. */
        public fun builder(): Builder = Builder()
    }

    /** The registry behind the configured agent lookup helpers. */
    public val registry: AgentRegistry

    /** Build an agent, copy the SDK defaults into it, then apply the per-agent [configure] block. */
    public fun agent(name: String, configure: AgentBuilder.() -> Unit = {}): Agent

    /** Look up an already configured agent by registry name. */
    public operator fun get(name: String): Agent

    /** Run one turn to completion and return its result. */
    public suspend fun run(agentName: String, request: TurnRequest): TurnResult

    /** Run one turn as a stream of its events. */
    public fun stream(agentName: String, request: TurnRequest): Flow<AgentEvent>

    /** A service for conversations registered by this SDK. */
    public val conversations: Conversations
        get() = throw UnsupportedOperationException(
            "This AgentSdk does not provide conversations: use Conversations.of(store)",
        )

    /** Stop an in-flight turn within [scope]. */
    public suspend fun stop(conversationId: String, turnId: String, scope: AgentScope): StopOutcome =
        throw UnsupportedOperationException("This AgentSdk does not support stopping turns")

    /** A service for stored turn receipts and their typed step trees. */
    public fun steps(): AgentSteps
}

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
