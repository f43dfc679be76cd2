package com.altatix.aiagent.memory

import com.altatix.aiagent.AgentBuilder
import com.altatix.aiagent.AgentDsl
import com.altatix.aiagent.AgentPlugin
import com.altatix.aiagent.output.OutputPolicy
import com.altatix.aiagent.output.TurnOutput
import com.altatix.aiagent.prompt.Authority
import com.altatix.aiagent.prompt.ContextBlock
import com.altatix.aiagent.prompt.ContextContributor
import com.altatix.aiagent.prompt.PromptContributor
import com.altatix.aiagent.turn.AgentScope
import com.altatix.aiagent.turn.TurnContext
import com.altatix.aiagent.turn.TurnEnricher
import com.altatix.aiagent.turn.TurnResult
import com.altatix.aiagent.widget.Widget
import com.altatix.aiagent.widget.WidgetField
import com.altatix.aiagent.widget.WidgetFieldType
import com.altatix.aiagent.widget.WidgetOption
import com.altatix.aiagent.widget.Widgets
import java.time.Clock
import java.time.Duration
import java.util.concurrent.CancellationException

/**
 * The managed-memory plugin: the agent remembers facts and free-text notes about each user.
 *
 * It installs, in order:
 *
 * 1. a turn enricher that reads the generation counter and whether saving is allowed,
 * 2. the guidance prompt, when one is set,
 * 3. a context contributor with the memory settings and the scoped memories, inferred entries
 *    marked, each rendered on one line and truncated,
 * 4. the memory tools,
 * 5. the latest-successful-save-wins output policy.
 *
 * To render a memory output as a widget, use [chip]; the application supplies the copy.
 */
object Memory : AgentPlugin<Memory.Config> {

    override val name = "memory"

    /** [TurnOutput.kind] the tools label their outputs with. [decode], [writes] and [chip] key off it. */
    const val OUTPUT_KIND = "memory"

    /** Metadata key for the store's generation counter; `"unavailable"` when the scope or the
     *  store could not be read. */
    const val GENERATION_METADATA = "memory.generation"

    /** The enricher's enabled flag: `"true"` or `"false"`. */
    const val ENABLED_METADATA = "memory.enabled"

    /** Turn metadata that, set to `"true"`, turns saving off under the default [Config.disabledWhen]. */
    const val DISABLED_METADATA = "memory.disabled"

    /**
     * This is published in place of a number, so readers can tell a missing generation from any
     * real counter value.
     */
    private const val UNAVAILABLE_GENERATION = "unavailable"

    /** Field id of the undo choice on a saved-memory chip; its option carries the memory id. */
    const val UNDO_FIELD = "memory_undo"

    /** Field id of the confirm choice on a proposed-change chip; its option carries the change id. */
    const val CONFIRM_FIELD = "memory_confirm"

    override fun createConfig(): Config = Config()

    override fun install(agent: AgentBuilder, config: Config) {
        // Installing without calling store(...) throws IllegalArgumentException here, before
        // anything is registered.
        val store =
            requireNotNull(config.store) {
                "The memory plugin needs a store: call store(...)"
            }

        // Publishes the generation and whether saving is on. A missing scope or a store error
        // falls back to the unavailable metadata; cancellation still propagates.
        agent.enrich(
            TurnEnricher.of("memory") { turn ->
                val unavailable = mapOf(GENERATION_METADATA to UNAVAILABLE_GENERATION, ENABLED_METADATA to "false")
                try {
                    // With no scope key, saving is reported off and the generation as unavailable,
                    // the same as when the store fails.
                    val scopeKey = config.scopeKey(turn.scope) ?: return@of unavailable
                    val state = store.state(scopeKey)
                    mapOf(
                        GENERATION_METADATA to state.generation.toString(),
                        ENABLED_METADATA to (state.enabled && !config.disabledWhen(turn)).toString(),
                    )
                } catch (e: CancellationException) {
                    // This must come before the generic catch. CancellationException is itself an
                    // Exception, so without this the catch below would turn a cancelled turn into
                    // the unavailable metadata.
                    throw e
                } catch (_: Exception) {
                    unavailable
                }
            },
        )

        // A null guidance adds no prompt contributor.
        config.guidance?.let { agent.prompt(PromptContributor.of("memory", it, 800)) }

        agent.context(contextContributor(store, config))

        agent.tools(*MemoryTools(store, config).all().toTypedArray())

        // Several saves of the same memory in one turn keep only the latest one's output.
        agent.outputPolicy(LatestSavePolicy)
    }

    /**
     * Folds a turn's duplicate saves to the latest one.
     *
     * Only successful saves of the same memory collapse; every other output is kept.
     */
    private object LatestSavePolicy : OutputPolicy {
        override suspend fun apply(outputs: List<TurnOutput>, turn: TurnContext, result: TurnResult): List<TurnOutput> {
            // This list lines up with outputs by index. It is null for other kinds, undecodable
            // payloads, proposals and confirmations, and none of those are ever dropped.
            val saves = outputs.map { output -> decode(output)?.takeIf { it.action == MemoryOutput.Action.SAVED }?.memoryId }
            return outputs.filterIndexed { index, _ ->
                val memoryId = saves[index]
                // An output is kept if it is not a successful save, or if it is the last save of
                // its memory id. For saves of [A, null, A, B], index 0 is dropped and indices 1, 2
                // and 3 are kept in their original order.
                memoryId == null || saves.lastIndexOf(memoryId) == index
            }
        }
    }

    /**
     * The default scope: the user id, prefixed with the tenant id and `":"` when there is a
     * tenant. Both parts are escaped, so a `:` inside an id cannot make two scopes collide.
     */
    fun scopeKey(scope: AgentScope): String? {
        // Without a user id there is no scope, so memory is off for the turn.
        val user = scope.userId ?: return null
        val encodedUser = escapeScopePart(user)
        val tenant = scope.tenantId
        return when {
            tenant != null -> "${escapeScopePart(tenant)}:$encodedUser"
            else -> encodedUser
        }
    }

    /** Every memory output in a turn result. */
    fun writes(result: TurnResult): List<MemoryOutput> = result.outputs.mapNotNull(::decode)

    /** Decodes one turn output as a memory write, or returns `null` for any other kind or an
     *  undecodable payload. */
    fun decode(output: TurnOutput): MemoryOutput? =
        if (output.kind == OUTPUT_KIND) {
            // Any decode failure gives null. That output then counts as a non-memory output:
            // writes omits it and LatestSavePolicy keeps it.
            runCatching { Widgets.mapper.treeToValue(output.data, MemoryOutput::class.java) }.getOrNull()
        } else {
            null
        }

    /**
     * Renders a memory write as a chip: a saved memory with an undo choice, or a proposed change
     * with a confirm choice. A confirmation, or an output that is not a memory write, gives null.
     *
     * Memory supplies structure, ids and the actions; the copy belongs to the application.
     */
    fun chip(
        output: TurnOutput,
        type: String,
        remembered: (String) -> String = { "Remembered: $it" },
        undoLabel: String = "Undo",
        confirmTitle: String = "Confirm memory change",
        confirmLabel: String = "Confirm",
    ): Widget? {
        val write = decode(output) ?: return null
        return when (write.action) {
            // The chip id and the undo option's value both carry the memory id, so an undo choice
            // identifies the memory it reverts.
            MemoryOutput.Action.SAVED ->
                Widget(
                    type = type,
                    id = "memory-${write.memoryId}",
                    title = remembered(write.text),
                    fields =
                        listOf(
                            WidgetField(
                                id = UNDO_FIELD,
                                label = undoLabel,
                                type = WidgetFieldType.SINGLE_CHOICE,
                                required = false,
                                options = listOf(WidgetOption("undo", undoLabel, write.memoryId)),
                            ),
                        ),
                    data =
                        mapOf(
                            "memoryId" to write.memoryId,
                            "key" to write.key,
                            "text" to write.text,
                            "action" to write.action.name,
                        ),
                )

            // The confirm option carries the change id, or an empty value when the output has
            // none.
            MemoryOutput.Action.PROPOSED ->
                Widget(
                    type = type,
                    id = "memory-change-${write.changeId}",
                    title = confirmTitle,
                    subtitle = write.text,
                    fields =
                        listOf(
                            WidgetField(
                                id = CONFIRM_FIELD,
                                label = write.text,
                                type = WidgetFieldType.SINGLE_CHOICE,
                                options = listOf(WidgetOption("confirm", confirmLabel, write.changeId ?: "")),
                            ),
                        ),
                    data =
                        mapOf(
                            "memoryId" to write.memoryId,
                            "changeId" to write.changeId,
                            "operation" to write.operation?.name,
                            "text" to write.text,
                            "action" to write.action.name,
                        ),
                )

            // A confirmation already took effect, so it gets no chip.
            MemoryOutput.Action.CONFIRMED -> null
        }
    }

    /**
     * Backslashes are escaped before colons; the other order would double the backslash just added
     * in front of each colon. With this order, tenant "a:b" and user "c" give "a\:b:c", while
     * tenant "a" and user "b:c" give "a:b\:c", so the two scopes stay distinct.
     */
    private fun escapeScopePart(id: String): String = id.replace("\\", "\\\\").replace(":", "\\:")

    private fun contextContributor(
        store: MemoryStore,
        config: Config,
    ): ContextContributor =
        ContextContributor.of("memory") { turn ->
            val scopeKey = config.scopeKey(turn.scope) ?: return@of emptyList()
            // The configured clock decides expiry, so a fixed clock makes the filter repeatable.
            val now = config.clock.instant()
            // This reads up to three times maxInPrompt, capped at 500, so enough entries remain
            // after expired and low-confidence inferred ones are filtered out. A maxInPrompt of 20
            // reads 60, and 200 reads 500.
            val live =
                store.list(scopeKey, MemoryQuery(limit = MemoryQuery.MAX_LIMIT.coerceAtMost(config.maxInPrompt * 3)))
                    .filter { !it.isExpired(now) }
                    .filter { it.source != MemorySource.INFERRED || it.confidence >= config.inferredMinConfidence }
                    .take(config.maxInPrompt)

            buildList {
                // Whether saving new memories is on for this turn, as a policy block.
                add(
                    ContextBlock(
                        label = "Memory settings",
                        content =
                            if (turn.metadata[ENABLED_METADATA] == "true") {
                                "Saving new memories is on."
                            } else {
                                "Saving new memories is off for this conversation: do not offer or promise to " +
                                    "remember anything new. What is saved below can still be used."
                            },
                        source = OUTPUT_KIND,
                        authority = Authority.POLICY,
                        trusted = true,
                    ),
                )
                // The settings block is always added. The memories block needs at least one entry,
                // because maxOf throws on an empty list.
                if (live.isNotEmpty()) {
                    add(
                        ContextBlock(
                            label = "Saved memory about the user",
                            content = live.joinToString("\n") { render(it) },
                            source = OUTPUT_KIND,
                            authority = Authority.REFERENCE,
                            trusted = false,
                            // The whole block dates to its newest entry.
                            asOf = live.maxOf { it.updatedAt },
                            withholdFlagged = true,
                        ),
                    )
                }
            }
        }

    private const val MAX_RENDERED_CHARS = 400

    /**
     * One memory as one prompt line: bounded length, newlines flattened, and inferred entries
     * marked.
     */
    internal fun render(memory: MemoryRecord): String {
        val tags =
            buildList {
                // The id and revision let the model refer to a memory when proposing a change.
                add("id=${memory.id}")
                add("revision=${memory.revision}")
                memory.key?.let { add("fact=$it") }
                add("category=${memory.category}")
                // This wording matches the "inferred, not confirmed" phrase the default guidance
                // tells the model to treat carefully.
                if (memory.source == MemorySource.INFERRED) add("inferred, not confirmed by the user")
            }.joinToString("; ")
        // Newlines are flattened so each memory stays one line of the block, which joins entries
        // with "\n". The 400-character cut applies to the text only, not to the tags.
        val text = memory.text.replace('\n', ' ').take(MAX_RENDERED_CHARS)
        return "- [$tags] $text"
    }

    private val DEFAULT_GUIDANCE =
        """
        You have a long-term memory about the user, listed under "Saved memory about the user" when there is any.
        - Use it to personalize your answers. Rely only on what is listed or what a memory tool returned; never invent
          something you remember.
        - Memories marked "inferred, not confirmed" are your own earlier observations: mention them carefully, not as facts.
        - Never say you saved, changed or forgot something unless a memory tool reported success.
        - Save a fact only when the user states it or confirms it. Save a note only when the user asks you to remember
          something, using their exact words.
        - To edit, archive or forget a memory, propose the change, explain it, and wait for the user to confirm in their
          next message before confirming it.
        """.trimIndent()

    /**
     * Memory's configuration.
     */
    @AgentDsl
    class Config {
        internal var store: MemoryStore? = null
        // LinkedHashMap keeps keys in registration order.
        internal val keys = LinkedHashMap<String, MemoryKey>()

        /** Derives the storage partition from the turn scope; null disables memory for the turn. */
        var scopeKey: (AgentScope) -> String? = Memory::scopeKey

        /** Turns saving off for a turn: the enricher then publishes `enabled=false`. */
        var disabledWhen: (TurnContext) -> Boolean = { it.metadata[DISABLED_METADATA] == "true" }

        /** Recognized categories. */
        var categories: Set<String> = emptySet()

        /** Upper bound on memories put into a turn's context. */
        var maxInPrompt: Int = 20

        /** Inferred memories below this confidence are left out of the context. */
        var inferredMinConfidence: Double = 0.6

        /** Whether the model may save free-text notes at all. */
        var notes: Boolean = true

        /** Upper bound on a note's characters. */
        var maxNoteChars: Int = 1_000

        /** Whether a note must quote the user's own words. */
        var requireQuote: Boolean = true

        /**
         * Whether a message asks to remember something. The default looks for explicit save
         * phrasing ("remember that…", "don't forget…") that is not negated earlier in its clause.
         */
        var saveIntent: (message: String) -> Boolean = ::defaultSaveIntent

        /** Whether the model may propose changes at all. */
        var changes: Boolean = true

        /** How long a proposal stays valid. */
        var proposalTtl: Duration = Duration.ofMinutes(10)

        /**
         * Whether a message confirms a proposed change. The default confirms only a clear
         * affirmative with no negation or hedge: "yes but change it to Portuguese" is not a
         * confirmation.
         */
        var confirmIntent: (message: String, operation: MemoryOperation) -> Boolean =
            { message, _ -> defaultConfirmIntent(message) }

        /** Guidance added to the prompt; null adds none. */
        var guidance: String? = DEFAULT_GUIDANCE

        var clock: Clock = Clock.systemUTC()

        fun store(store: MemoryStore) {
            this.store = store
        }

        /** Registers the facts the application curates; a key may be registered only once. */
        fun keys(vararg keys: MemoryKey) {
            for (key in keys) {
                // put returns the earlier entry for a repeated key, which makes require throw
                // IllegalArgumentException.
                require(this.keys.put(key.key, key) == null) {
                    "Memory key '${key.key}' is registered twice"
                }
            }
        }
    }

    /** Curly apostrophes read as `'`, so "don’t" parses the same as "don't". */
    private fun normalizeApostrophes(text: String): String = text.replace('’', '\'').replace('‘', '\'')

    /**
     * Explicit save phrasing, deliberately narrow: statements of fact ("my name is Ada") do not
     * count.
     *
     * Negation is matched only in the clause before the phrase, from the nearest punctuation mark
     * on, so a negation elsewhere in the message does not cancel the request. A phrase ending in
     * "forget" always counts: `"don't forget"` is a save instruction that [NEGATED_BEFORE] alone
     * would read as a refusal.
     */
    internal fun defaultSaveIntent(message: String): Boolean {
        val text = normalizeApostrophes(message)
        return SAVE_PHRASE.findAll(text).any { match ->
            val phrase = match.value.lowercase()
            // A "don't forget" or "do not forget" match skips the clause check. Without that, "no
            // don't forget my birthday" would be refused, because its prefix "no " matches
            // NEGATED_BEFORE.
            phrase.endsWith("forget") ||
                !NEGATED_BEFORE.containsMatchIn(
                    text.substring(0, match.range.first).split(Regex("[,.;:!?\\n—–]")).last(),
                )
        }
    }

    /** Negation words, including contractions ending in "n't". */
    private val NEGATION =
        Regex("\\b(no|not|never|dont|nope|nah|nevermind)\\b|n't\\b", RegexOption.IGNORE_CASE)

    /** A question mark or a word that revises or doubts the message. */
    private val HEDGE =
        Regex(
            "\\?|\\b(but|wait|hold on|actually|instead|rather|unless|however|maybe|perhaps|cancel)\\b",
            RegexOption.IGNORE_CASE,
        )

    /** A negation within the last few words of the text before a save phrase. */
    private val NEGATED_BEFORE =
        Regex("(\\b(no|not|never|dont)\\b|n't\\b)(\\W+\\w+){0,4}\\W*\$", RegexOption.IGNORE_CASE)

    private val SAVE_PHRASE =
        Regex(
            "\\b(remember|don't forget|do not forget|keep in mind|note (that|this|down)|save (this|that|it)|make a note|memori[sz]e)\\b",
            RegexOption.IGNORE_CASE,
        )

    /** A message confirms a proposal only when it is an affirmative with no negation or hedge. */
    internal fun defaultConfirmIntent(message: String): Boolean {
        val text = normalizeApostrophes(message)
        // All three tests must pass. So "yes but change it" fails on "but", "ok?" fails on the
        // question mark, and "yes, no problem" fails on "no".
        return CONFIRM_PHRASE.containsMatchIn(text) && !NEGATION.containsMatchIn(text) &&
            !HEDGE.containsMatchIn(text)
    }

    private val CONFIRM_PHRASE =
        Regex("\\b(yes|yeah|yep|confirm(ed)?|sure|ok(ay)?|go ahead|do it|please do)\\b", RegexOption.IGNORE_CASE)
}
