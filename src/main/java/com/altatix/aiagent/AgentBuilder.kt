package com.altatix.aiagent

import com.altatix.aiagent.attachment.AttachmentOptions
import com.altatix.aiagent.attachment.AttachmentStore
import com.altatix.aiagent.compaction.CompactionMode
import com.altatix.aiagent.compaction.CompactionPolicy
import com.altatix.aiagent.compaction.Summarizer
import com.altatix.aiagent.compaction.TokenEstimator
import com.altatix.aiagent.decision.Decider
import com.altatix.aiagent.document.DocumentOptions
import com.altatix.aiagent.event.AgentEventListener
import com.altatix.aiagent.event.TurnEventStream
import com.altatix.aiagent.execution.TurnExecutor
import com.altatix.aiagent.guard.InjectionGuard
import com.altatix.aiagent.internal.compaction.Compactor
import com.altatix.aiagent.internal.compaction.ModelSummarizer
import com.altatix.aiagent.internal.declarative.Declarative
import com.altatix.aiagent.internal.event.TurnEventRecorder
import com.altatix.aiagent.internal.model.LangChain4jModelClient
import com.altatix.aiagent.internal.runtime.AgentConfig
import com.altatix.aiagent.internal.runtime.AgentEvents
import com.altatix.aiagent.internal.runtime.DefaultAgent
import com.altatix.aiagent.internal.runtime.InProcessTurnExecutor
import com.altatix.aiagent.internal.runtime.ObservedModelClient
import com.altatix.aiagent.internal.runtime.ToolSearchSettings
import com.altatix.aiagent.internal.store.InMemoryConversationStore
import com.altatix.aiagent.internal.store.InMemoryReceiptStore
import com.altatix.aiagent.internal.tool.SearchToolSelector
import com.altatix.aiagent.internal.tool.ToolRegistry
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelOptions
import com.altatix.aiagent.model.ModelParameters
import com.altatix.aiagent.model.ModelPurpose
import com.altatix.aiagent.model.ModelRouter
import com.altatix.aiagent.model.Models
import com.altatix.aiagent.model.RouteRequest
import com.altatix.aiagent.output.OutputPolicy
import com.altatix.aiagent.output.TurnFinisher
import com.altatix.aiagent.prompt.ContextContributor
import com.altatix.aiagent.prompt.PromptContributor
import com.altatix.aiagent.skill.SkillCatalog
import com.altatix.aiagent.skill.SkillDefinition
import com.altatix.aiagent.skill.SkillSelector
import com.altatix.aiagent.store.AgentStores
import com.altatix.aiagent.store.ConversationStore
import com.altatix.aiagent.store.ReceiptStore
import com.altatix.aiagent.telemetry.ContentCapture
import com.altatix.aiagent.tool.AgentTool
import com.altatix.aiagent.tool.ToolAdmission
import com.altatix.aiagent.tool.ToolResultHistoryPolicy
import com.altatix.aiagent.tool.ToolSearch
import com.altatix.aiagent.tool.ToolSelector
import com.altatix.aiagent.tool.ToolVisibility
import com.altatix.aiagent.turn.AgentLimits
import com.altatix.aiagent.turn.AgentScope
import com.altatix.aiagent.turn.ResponseInterceptor
import com.altatix.aiagent.turn.TurnAdmission
import com.altatix.aiagent.turn.TurnEnricher
import com.fasterxml.jackson.databind.ObjectMapper
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.StreamingChatModel
import java.time.Clock
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * DSL builder for [Agent].
 */
@AgentDsl
public class AgentBuilder internal constructor(private val name: String) {

    private var instructions: String = ""
    private var router: ModelRouter? = null
    private var parameters: ModelParameters = ModelParameters()
    private val tools: MutableList<AgentTool> = ArrayList()
    private val skills: MutableList<SkillDefinition> = ArrayList()
    private var skillSelector: SkillSelector = SkillSelector.KEEP_PREVIOUS
    private val promptContributors: MutableList<PromptContributor> = ArrayList()
    private val contextContributors: MutableList<ContextContributor> = ArrayList()

    private var conversations: ConversationStore? = null
    private var receipts: ReceiptStore? = null
    /**
     * Compaction is on by default; noCompaction sets this to null.
     */
    private var compactionPolicy: CompactionPolicy? = CompactionPolicy()
    private var summarizer: Summarizer? = null
    private var compactionMode: CompactionMode = CompactionMode.BACKGROUND
    private var compactionScope: CoroutineScope? = null
    /**
     * The default estimate is characters divided by four, so 400 characters count as about 100
     * tokens.
     */
    private var tokenEstimator: TokenEstimator = TokenEstimator.CHARS_DIV_4

    /**
     * The injection guard is on by default; noInjectionGuard sets this to null.
     */
    private var guard: InjectionGuard? = InjectionGuard()
    private val toolAdmissions: MutableList<ToolAdmission> = ArrayList()
    private var turnAdmission: TurnAdmission? = null
    private val interceptors: MutableList<ResponseInterceptor> = ArrayList()

    private var limits: AgentLimits = AgentLimits()
    private var historyPolicy: ToolResultHistoryPolicy = ToolResultHistoryPolicy.clipOld()
    private val listeners: MutableList<AgentEventListener> = ArrayList()
    private var eventStream: TurnEventStream? = null
    private var executor: TurnExecutor = InProcessTurnExecutor()
    private var clock: Clock = Clock.systemUTC()
    private var mapper: ObjectMapper? = null
    private var emptyResponseText: String = "I wasn't able to produce a response. Please try again."
    private var quotaExhaustedText: String =
        "I can't continue right now because the usage limit for this account has been reached."
    private var stoppedText: String = "Stopped by user."

    private val enrichers: MutableList<TurnEnricher> = ArrayList()
    private val visibility: MutableList<ToolVisibility> = ArrayList()
    private val outputPolicies: MutableList<OutputPolicy> = ArrayList()
    private val finishers: MutableList<TurnFinisher> = ArrayList()
    private var toolSelector: ToolSelector? = null
    private var toolSearch: ToolSearchSettings? = null
    private var capture: ContentCapture = ContentCapture.NONE
    private var documents: DocumentOptions = DocumentOptions()
    private var attachments: AttachmentOptions = AttachmentOptions()

    // Plugin bookkeeping. [plugins] holds every installed plugin's name and enforces
    // uniqueness; [sdkPlugins] the subset installed through the SDK defaults layer,
    // and [replacedSdkPlugins] the SDK plugin names the user replaced with their own
    // same-named plugin.
    private val plugins = LinkedHashSet<String>()
    /**
     * Holds names installed by SDK defaults that the user has not yet replaced. An entry is
     * removed on its first replacement.
     */
    private val sdkPlugins = HashSet<String>()
    /**
     * Replaced, not merged, on every applySdkDefaults call.
     */
    private var skippedSdkPlugins: Set<String> = emptySet()
    private var applyingSdkDefaults = false
    internal val replacedSdkPlugins = LinkedHashSet<String>()

    /**
     * Applies SDK-owned defaults as one composed layer. Plugins named in [skipPlugins]
     * are not installed by these defaults.
     */
    internal fun applySdkDefaults(defaults: List<AgentBuilder.() -> Unit>, skipPlugins: Set<String>) {
        // The flag is cleared in finally. If a default throws, later user installs must not be
        // treated as SDK defaults and recorded in sdkPlugins.
        skippedSdkPlugins = skipPlugins
        applyingSdkDefaults = true
        try {
            for (apply in defaults) apply()
        } finally {
            applyingSdkDefaults = false
        }
    }

    /**
     * Installs [plugin], letting [configure] adjust its config first. Installing two
     * plugins with the same [AgentPlugin.name] is rejected. A plugin installed from
     * SDK defaults can be replaced by a user plugin of the same name.
     */
    public fun <Config : Any> install(plugin: AgentPlugin<Config>, configure: Config.() -> Unit = {}): AgentBuilder {
        // The branches run in this order on purpose. While SDK defaults apply, a skipped name
        // returns before anything is recorded. Outside defaults, a name still in sdkPlugins marks
        // a user replacement. Any other name falls through to the uniqueness check.
        val pluginName = plugin.name
        when {
            applyingSdkDefaults -> {
                if (pluginName in skippedSdkPlugins) return this
                sdkPlugins.add(pluginName)
            }

            // A user plugin named like an installed SDK default is only recorded as a
            // replacement; it is not installed here.
            sdkPlugins.remove(pluginName) -> {
                replacedSdkPlugins.add(pluginName)
                return this
            }
        }
        // If a user plugin of this name was installed before the defaults were applied, this
        // throws while the defaults are applied.
        require(plugins.add(pluginName)) { "Plugin '$pluginName' is already installed on agent '$name'" }
        // Each install gets a fresh config from createConfig, and configure runs on it before the
        // plugin sees it.
        plugin.install(this, plugin.createConfig().apply(configure))
        return this
    }

    /** Names of installed plugins, in install order. */
    public val installedPlugins: List<String>
        get() = plugins.toList()

    /** Persona and behavioral rules. Leading indentation is trimmed, raw strings indent naturally. */
    public fun instructions(instructions: String): AgentBuilder {
        // Common leading indentation is removed. A raw string indented to match the surrounding
        // code keeps only its relative indentation.
        this.instructions = instructions.trimIndent()
        return this
    }

    /** Use a single model by id, a [ModelClient], or a LangChain4j `ChatModel`. */
    public fun model(id: String, configure: ModelOptions.() -> Unit = {}): AgentBuilder {
        return model(Models.of(id, configure))
    }

    public fun model(client: ModelClient): AgentBuilder {
        // Replaces any earlier model or models call; only one router is kept.
        this.router = ModelRouter.single(client)
        return this
    }

    public fun model(
        chatModel: ChatModel,
        streamingChatModel: StreamingChatModel? = null,
        modelId: String? = null,
    ): AgentBuilder {
        return model(LangChain4jModelClient(chatModel, streamingChatModel, modelId))
    }

    /** Use several models by purpose, e.g. a cheap `summary` model for compaction. */
    public fun models(router: ModelRouter): AgentBuilder {
        this.router = router
        return this
    }

    public fun modelParameters(parameters: ModelParameters): AgentBuilder {
        this.parameters = parameters
        return this
    }

    /** Register tools: annotated tool instances or prebuilt [AgentTool]s. */
    public fun tools(vararg tools: Any): AgentBuilder {
        for (tool in tools) {
            when (tool) {
                is AgentTool -> this.tools.add(tool)
                else -> this.tools.addAll(Declarative.tools(tool, mapper()))
            }
        }
        return this
    }

    /** Register a skill: a typed [SkillDefinition] or a `@Skill` class instance. */
    public fun skill(skill: Any): AgentBuilder {
        when (skill) {
            is SkillDefinition -> skills.add(skill)
            else -> {
                // The skill's own tools join the agent-wide tool list, so they are registered like
                // any other tool.
                val declared = Declarative.skill(skill, mapper())
                skills.add(declared.definition)
                tools.addAll(declared.tools)
            }
        }
        return this
    }

    /** Register several skills; each entry as for [skill]. */
    public fun skills(vararg skills: Any): AgentBuilder {
        for (entry in skills) skill(entry)
        return this
    }

    public fun skillSelector(selector: SkillSelector): AgentBuilder {
        skillSelector = selector
        return this
    }

    public fun prompt(source: Any): AgentBuilder {
        var matched = false
        // A source that implements both interfaces is added to both lists. Annotation scanning
        // runs only when it implements neither.
        if (source is PromptContributor) {
            promptContributors.add(source)
            matched = true
        }
        if (source is ContextContributor) {
            contextContributors.add(source)
            matched = true
        }
        if (!matched) {
            val sections = Declarative.promptContributors(source)
            val context = Declarative.contextContributors(source)
            // A source with neither interface and no annotated methods is rejected rather than
            // silently ignored.
            require(sections.isNotEmpty() || context.isNotEmpty()) {
                "${source::class.simpleName} has no @Section or @Context methods"
            }
            promptContributors.addAll(sections)
            contextContributors.addAll(context)
        }
        return this
    }

    public fun context(contributor: ContextContributor): AgentBuilder {
        contextContributors.add(contributor)
        return this
    }

    public fun stores(stores: AgentStores): AgentBuilder {
        this.conversations = stores.conversations
        this.receipts = stores.receipts
        return this
    }

    public fun conversationStore(store: ConversationStore): AgentBuilder {
        this.conversations = store
        return this
    }

    public fun receiptStore(store: ReceiptStore): AgentBuilder {
        this.receipts = store
        return this
    }

    /**
     * Enables rolling compaction. Pass [summarizer] to compact with it instead of
     * the default model summarizer; [mode] controls whether that runs inline or in
     * the background.
     */
    public fun compaction(
        policy: CompactionPolicy = CompactionPolicy(),
        summarizer: Summarizer? = null,
        mode: CompactionMode = CompactionMode.BACKGROUND,
    ): AgentBuilder {
        // Calling this after noCompaction turns compaction back on. Omitting summarizer resets it
        // to null, which selects the model summarizer at build.
        this.compactionPolicy = policy
        this.summarizer = summarizer
        this.compactionMode = mode
        return this
    }

    /**
     * Scope in which the agent's background compaction runs.
     * Defaults to a private scope owned by the agent.
     */
    public fun compactionScope(scope: CoroutineScope): AgentBuilder {
        compactionScope = scope
        return this
    }

    public fun noCompaction(): AgentBuilder {
        compactionPolicy = null
        return this
    }

    public fun tokenEstimator(estimator: TokenEstimator): AgentBuilder {
        this.tokenEstimator = estimator
        return this
    }

    /** Prompt-injection defenses. Call [noInjectionGuard] to disable. */
    public fun injectionGuard(guard: InjectionGuard): AgentBuilder {
        this.guard = guard
        return this
    }

    public fun noInjectionGuard(): AgentBuilder {
        this.guard = null
        return this
    }

    /** Allow / confirm / deny a tool call per user and call. */
    public fun toolAdmission(admission: ToolAdmission): AgentBuilder {
        toolAdmissions.add(admission)
        return this
    }

    /** Reject a turn before the model is called (e.g. abuse checks). */
    public fun turnAdmission(admission: TurnAdmission): AgentBuilder {
        // Only one turn admission is kept, and a later call replaces it. Tool admissions, by
        // contrast, accumulate.
        this.turnAdmission = admission
        return this
    }

    public fun enrich(enricher: TurnEnricher): AgentBuilder {
        enrichers.add(enricher)
        return this
    }

    public fun toolVisibility(visibility: ToolVisibility): AgentBuilder {
        this.visibility.add(visibility)
        return this
    }

    public fun toolSelector(selector: ToolSelector): AgentBuilder {
        this.toolSelector = selector
        return this
    }

    public fun toolSearch(
        search: ToolSearch = ToolSearch.routed(),
        keep: Int = 5,
        always: Set<String> = emptySet(),
        minCandidates: Int = 6,
        maxUnlocked: Int = 15,
        searchResults: Int = 5,
    ): AgentBuilder {
        // The last toolSearch call wins. The decider overload builds a ToolSearch and delegates
        // here.
        this.toolSearch = ToolSearchSettings(search, keep, always, minCandidates, maxUnlocked, searchResults)
        return this
    }

    /** Tool search that ranks tools through [decider]. */
    public fun toolSearch(
        decider: Decider,
        keep: Int = 5,
        always: Set<String> = emptySet(),
        minCandidates: Int = 6,
        maxUnlocked: Int = 15,
        searchResults: Int = 5,
        minScore: Double = 0.1,
    ): AgentBuilder {
        return toolSearch(
            ToolSearch.byDecisions(decider, minScore),
            keep,
            always,
            minCandidates,
            maxUnlocked,
            searchResults,
        )
    }

    /** Raises the content capture level; a level that does not include the current one is ignored. */
    public fun captureContent(level: ContentCapture): AgentBuilder {
        // Capture only widens. A level that does not include the current one, such as a lower one,
        // leaves capture unchanged. From the default NONE, any level that includes NONE is taken.
        if (level.includes(capture)) {
            capture = level
        }
        return this
    }

    public fun outputPolicy(policy: OutputPolicy): AgentBuilder {
        outputPolicies.add(policy)
        return this
    }

    /** Registers a turn finisher; finisher ids must be unique per agent. */
    public fun finisher(finisher: TurnFinisher): AgentBuilder {
        // Ids are compared against every finisher registered so far. A duplicate throws instead of
        // replacing the earlier one.
        require(finishers.none { it.id == finisher.id }) {
            "Finisher '${finisher.id}' is already registered on agent '$name'"
        }
        finishers.add(finisher)
        return this
    }

    /** Tools registered so far, in registration order. */
    public val registeredTools: List<AgentTool>
        get() = tools.toList()

    /** Add an output guardrail run over every final response. Interceptors run in registration order. */
    public fun interceptor(interceptor: ResponseInterceptor): AgentBuilder {
        interceptors.add(interceptor)
        return this
    }

    public fun limits(limits: AgentLimits): AgentBuilder {
        this.limits = limits
        return this
    }

    /** Document options. See [DocumentOptions]. */
    public fun documents(options: DocumentOptions): AgentBuilder {
        this.documents = options
        return this
    }

    /** Document options, configured through [DocumentOptions.Builder]. */
    public fun documents(configure: DocumentOptions.Builder.() -> Unit): AgentBuilder {
        // The builder starts from the current options, so repeated calls build on each other
        // instead of resetting earlier settings.
        this.documents = DocumentOptions.Builder(this.documents).apply(configure).build()
        return this
    }

    /** Binary attachment storage. */
    public fun attachments(store: AttachmentStore): AgentBuilder {
        // copy keeps the other attachment settings; only the store changes.
        this.attachments = this.attachments.copy(store = store)
        return this
    }

    /** Attachment documents, storage and limits. See [AttachmentOptions]. */
    public fun attachments(options: AttachmentOptions): AgentBuilder {
        this.attachments = options
        return this
    }

    /** Attachment documents, storage and limits, configured through [AttachmentOptions.Builder]. */
    public fun attachments(configure: AttachmentOptions.Builder.() -> Unit): AgentBuilder {
        // Starts from the current options, as for documents.
        this.attachments = AttachmentOptions.Builder(this.attachments).apply(configure).build()
        return this
    }

    public fun historyPolicy(policy: ToolResultHistoryPolicy): AgentBuilder {
        this.historyPolicy = policy
        return this
    }

    /** Listener for agent events. */
    public fun listener(listener: AgentEventListener): AgentBuilder {
        listeners.add(listener)
        return this
    }

    /** Attach a durable event stream that records turn events. */
    public fun eventStream(stream: TurnEventStream): AgentBuilder {
        this.eventStream = stream
        return this
    }

    public fun noEventStream(): AgentBuilder {
        this.eventStream = null
        return this
    }

    public fun executor(executor: TurnExecutor): AgentBuilder {
        this.executor = executor
        return this
    }

    public fun clock(clock: Clock): AgentBuilder {
        this.clock = clock
        return this
    }

    public fun objectMapper(mapper: ObjectMapper): AgentBuilder {
        this.mapper = mapper
        return this
    }

    public fun emptyResponseText(text: String): AgentBuilder { emptyResponseText = text; return this }

    public fun quotaExhaustedText(text: String): AgentBuilder { quotaExhaustedText = text; return this }

    public fun stoppedText(text: String): AgentBuilder { stoppedText = text; return this }

    public fun build(): Agent {
        // The router is the only required setting; every other field has a default or may stay
        // null.
        val router = requireNotNull(router) {
            "Agent '$name' needs a model: call model(...) or models(...)"
        }
        // The same store instance goes to the compactor and the agent config, so summaries are
        // written where turns read history.
        val conversations = conversations ?: InMemoryConversationStore()

        // One composed event sink: the configured listeners plus, when an event stream is set, the
        // recorder that writes to it.
        val listeners = listeners.toList() +
            listOfNotNull(eventStream?.let { TurnEventRecorder(it) })
        val events = AgentEvents(listeners = listeners)

        val compactor = compactionPolicy?.let { policy ->
            val generator = summarizer ?: run {
                Summarizer { request ->
                    // Every summarizer call is a model call; keep it as observable as a chat call.
                    val route = router.resolve(RouteRequest(purpose = ModelPurpose.SUMMARY))
                    val client = ObservedModelClient(
                        delegate = route.client,
                        events = events,
                        capture = capture,
                        agentName = name,
                        conversationId = request.conversationId,
                        turnId = request.turnId ?: "",
                        scope = AgentScope.ANONYMOUS,
                        route = route.name,
                    )
                    ModelSummarizer(client).summarize(request)
                }
            }
            // The guard is passed to the compactor as well as the agent.
            Compactor(conversations, generator, policy, tokenEstimator, clock, guard)
        }

        // Both may be set. The selector then wins, so the toolSearch settings that only apply to
        // the first cut have no effect.
        if (toolSelector != null && toolSearch != null) {
            LOGGER.log(
                System.Logger.Level.WARNING,
                "Agent '$name' sets both toolSelector and toolSearch: the selector makes the" +
                    " first cut, and toolSearch's keep, always and minCandidates are ignored.",
            )
        }

        // Compaction summarizes off the turn critical path by default; the scope is owned
        // by the agent only when the caller did not supply one.
        val compactionScope: CoroutineScope? = if (compactor == null || compactionMode == CompactionMode.INLINE) {
            null
        } else {
            // A caller-supplied scope is used as given. Otherwise the agent owns a private one.
            // SupervisorJob keeps one failed compaction from cancelling the others, and the
            // coroutine name carries the agent name.
            this.compactionScope ?: CoroutineScope(
                SupervisorJob() + Dispatchers.Default + CoroutineName("ai-agent-compaction-$name"),
            )
        }

        val config = AgentConfig(
            name = name,
            instructions = instructions,
            router = router,
            parameters = parameters,
            tools = ToolRegistry(tools),
            catalog = SkillCatalog.of(skills),
            skillSelector = skillSelector,
            promptContributors = promptContributors.toList(),
            contextContributors = contextContributors.toList(),
            conversations = conversations,
            receipts = receipts ?: InMemoryReceiptStore(),
            compactor = compactor,
            compactionScope = compactionScope,
            guard = guard,
            toolAdmissions = toolAdmissions.toList(),
            turnAdmission = turnAdmission,
            interceptors = interceptors.toList(),
            limits = limits,
            historyPolicy = historyPolicy,
            events = events,
            clock = clock,
            emptyResponseText = emptyResponseText,
            stoppedText = stoppedText,
            quotaExhaustedText = quotaExhaustedText,
            enrichers = enrichers.toList(),
            toolVisibility = visibility.toList(),
            outputPolicies = outputPolicies.toList(),
            finishers = finishers.toList(),
            // An explicit toolSelector takes precedence over one built from toolSearch.
            toolSelector = toolSelector ?: toolSearch?.let { SearchToolSelector(it) },
            capture = capture,
            documents = documents,
            attachments = attachments,
            toolSearch = toolSearch,
        )
        // The event stream reaches the agent directly as well as through the recorder inside
        // events.
        return DefaultAgent(config, executor, eventStream)
    }

    /**
     * The mapper is created once and cached, so every declarative tool and skill built afterwards
     * shares it. tools and skill call this immediately. An objectMapper set after them does not
     * reach the tools already built, so set it first.
     */
    private fun mapper(): ObjectMapper = mapper ?: Declarative.defaultMapper().also { mapper = it }
}

/**
 * PublishedApi lets public inline functions in this module reference this internal logger.
 */
@PublishedApi
internal val LOGGER: System.Logger = System.getLogger("com.altatix.aiagent")
