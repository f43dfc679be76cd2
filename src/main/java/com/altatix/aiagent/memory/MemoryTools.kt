/*
 * Builds the memory tools an agent may call and runs each one inside guarded, which turns the
 * memory exceptions into refused or failed results. Every tool first resolves a scope through
 * scopeOf and reads its arguments through string. Writing tools get a generation from the context
 * metadata through savingGeneration and pass it to MemoryStore with the write. Changes take two
 * calls: propose_memory_change stores a MemoryChange under an id derived from its inputs, and
 * confirm_memory_change applies it in a later turn. That turn's entry in the shared advanced map
 * then moves on the generation, so later writes in the same turn use the newer value.
 */
package com.altatix.aiagent.memory

import com.altatix.aiagent.output.TurnOutput
import com.altatix.aiagent.tool.AgentTool
import com.altatix.aiagent.tool.ToolContext
import com.altatix.aiagent.tool.ToolEffect
import com.altatix.aiagent.tool.ToolResult
import com.altatix.aiagent.tool.ToolStatus
import com.altatix.aiagent.widget.Widgets
import com.fasterxml.jackson.core.type.TypeReference
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.min

/**
 * The memory tools a model may call, for one configuration.
 *
 * Every tool resolves its scope from [ToolContext.scope] through [Memory.Config.scopeKey].
 * There is no tool that lets the model name whose memory it touches.
 *
 * A change has to be proposed in an earlier turn than the one that confirms it, every change
 * carries a conversation and a TTL, and scope and revision come from the service rather than
 * the model.
 */
class MemoryTools internal constructor(
    private val store: MemoryStore,
    private val config: Memory.Config,
) {
    /**
     * Changes confirmed per scope and turn. In access order, evicting the eldest entry once
     * more than [MAX_TRACKED_TURNS] are held.
     */
    private val advanced = object : LinkedHashMap<String, Long>(16, 0.75f, true) {
        // Because the map is in access order, the entry dropped is the one least recently read or
        // merged, and the size never stays above MAX_TRACKED_TURNS after an insert.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?) =
            size > MAX_TRACKED_TURNS
    }

    /**
     * The tools to register. recall_memory is always included; tools for turned-off operations
     * are omitted.
     */
    fun all(): List<AgentTool> = buildList {
        // Registered whenever the tools are built, so the model can always read memory even when
        // every write operation is turned off.
        add(recall())
        // The key parameter is an enum over the configured keys, so the tool is only offered when
        // at least one key exists.
        if (config.keys.isNotEmpty()) add(rememberFact())
        if (config.notes) add(saveNote())
        // Propose and confirm come as a pair, because a confirmation can only apply a change that
        // propose_memory_change stored.
        if (config.changes) {
            add(proposeChange())
            add(confirmChange())
        }
    }

    // --- recall_memory -----------------------------------------------------------------------

    private fun recall() = AgentTool.builder("recall_memory")
        .description(
            "Search what you remember about the user (saved facts and notes) and the " +
                "memory changes waiting for their confirmation. Use it before answering a " +
                "question about what you remember, and before proposing a change.",
        )
        .effect(ToolEffect.READ)
        .parameters {
            addStringProperty("query", "Words to look for; omit to list the most recent memories.")
            // Gives an enum of the configured categories, or a free string when none are
            // configured.
            categoryProperty(this)
        }
        .execute { ctx ->
            guarded {
                // A scope key of null throws MemoryUnavailable, which guarded turns into a refused
                // result.
                val scope = scopeOf(ctx)
                // At most 20 records come back. A missing or blank query reaches the store as
                // null, which the parameter text describes as listing the most recent memories.
                val found = store.list(
                    scope,
                    MemoryQuery(
                        text = string(ctx, "query"),
                        category = string(ctx, "category"),
                        limit = 20,
                    ),
                )
                // Only this conversation's pending changes are listed, so a confirmation can
                // name one by its changeId.
                val pending = store.pending(scope).filter { it.conversationId == ctx.conversationId }
                // A memory is written as one line, for example "- id=m1; revision=3; fact=diet;
                // category=food; source=USER_STATED: You don't eat dinner."; newlines in the text
                // are replaced so an entry cannot span lines.
                val text = buildString {
                    // Pending changes are still listed after this message, so a confirmation can
                    // be found even when no memory matched the query.
                    if (found.isEmpty()) appendLine("No saved memories match.")
                    found.forEach { memory ->
                        append("- id=${memory.id}; revision=${memory.revision}")
                        memory.key?.let { append("; fact=$it") }
                        append("; category=${memory.category}; source=${memory.source}")
                        appendLine(": ${memory.text.replace('\n', ' ')}")
                    }
                    if (pending.isNotEmpty()) {
                        appendLine("Changes waiting for the user's confirmation:")
                        pending.forEach { change ->
                            append("- changeId=${change.id}; ${change.operation} memory ${change.memoryId}")
                            // Only UPDATE proposals carry text, so ARCHIVE and FORGET lines end
                            // after the memory id.
                            change.text?.let { append(" to: $it") }
                            appendLine()
                        }
                    }
                }
                // trimEnd drops the trailing newline left by the last appendLine.
                ToolResult.success(text.trimEnd())
            }
        }
        .build()

    // --- remember_fact -----------------------------------------------------------------------

    private fun rememberFact() = AgentTool.builder("remember_fact")
        .description(
            "Save a lasting fact about the user under one of the fixed keys, replacing what " +
                "that key held. Use it only when the user states the fact or confirms your " +
                "observation. A USER_STATED fact needs quote: the user's exact words from " +
                "their current message; without one it is saved as INFERRED. Keys: " +
                config.keys.values.joinToString("; ") { "${it.key} (${it.description})" } + ".",
        )
        .effect(ToolEffect.MUTATION)
        .idempotent(true)
        .parameters {
            addEnumProperty("key", config.keys.keys.toList(), "The fact's key.")
            addStringProperty(
                "text",
                "One short sentence the user will read, about them, in their language, " +
                    "for example \"You don't eat dinner.\"",
            )
            // IMPORTED is left out of the schema and is also rejected in execute, since the model
            // can still send any string.
            addEnumProperty(
                "source",
                listOf(MemorySource.USER_STATED.name, MemorySource.INFERRED.name),
                "USER_STATED if the user said it, INFERRED if you concluded it.",
            )
            addStringProperty(
                "quote",
                "USER_STATED only: the exact words of the user's current message that state the fact.",
            )
            // Any value outside 0.0 to 1.0 is clamped later rather than rejected.
            addNumberProperty("confidence", "How sure you are, 0.0 to 1.0. Be honest.")
            // The range is enforced in execute, which fails the call for a value outside 1 to 365.
            addIntegerProperty("expires_in_days", "Optional: days until the fact stops being true, 1 to 365.")
            // The object accepts any properties; execute turns it into a map and ignores a value
            // that is not an object.
            addProperty(
                "value",
                JsonObjectSchema.builder()
                    .description("Optional structured value, small and self-describing.")
                    .additionalProperties(true)
                    .build(),
            )
            // quote, confidence, expires_in_days and value are optional and each has a default in
            // execute.
            required("key", "text", "source")
        }
        .execute { ctx ->
            guarded {
                val scope = scopeOf(ctx)
                // Checked before the arguments, so with saving off the call is refused however the
                // arguments look.
                val generation = savingGeneration(ctx, scope) ?: return@guarded savingOff()
                val key = string(ctx, "key")?.let { config.keys[it] }
                    ?: return@guarded ToolResult.failed(
                        "Unknown key. Use one of: ${config.keys.keys.joinToString()}.",
                    )
                val body = string(ctx, "text")
                    ?: return@guarded ToolResult.failed("text is required.")
                // valueOf throws for an unknown or empty name, and runCatching turns that into
                // null, so a missing source fails the same way as a wrong one.
                val claimed = runCatching {
                    MemorySource.valueOf(string(ctx, "source").orEmpty())
                }.getOrNull()?.takeIf { it != MemorySource.IMPORTED }
                    ?: return@guarded ToolResult.failed("source must be USER_STATED or INFERRED.")
                // Whether the claim is defensible is decided by the user's words, not the model's:
                // USER_STATED without a quote of the current message is saved as INFERRED.
                val quoteHolds = claimed == MemorySource.USER_STATED &&
                    string(ctx, "quote")?.let { quotes(ctx.userText, it) } == true
                // A USER_STATED claim whose quote is missing or not found in the user's text is
                // saved as INFERRED.
                val source = if (claimed == MemorySource.USER_STATED && !quoteHolds) {
                    MemorySource.INFERRED
                } else {
                    claimed
                }
                // A non-numeric confidence is treated as absent; 1.7 becomes 1.0 and -0.2 becomes
                // 0.0.
                val confidenceArg = ctx.arguments.path("confidence")
                    .takeIf { it.isNumber }?.asDouble()?.coerceIn(0.0, 1.0)
                // Worked cases: a quoted USER_STATED with no confidence gives 1.0; an unquoted
                // USER_STATED claiming 0.9 gives min(0.9, 0.5) = 0.5; an INFERRED fact with none
                // gives 0.5, and with 0.8 keeps 0.8.
                val confidence = when {
                    source == MemorySource.USER_STATED -> confidenceArg ?: 1.0
                    claimed == MemorySource.USER_STATED -> min(confidenceArg ?: UNBACKED_CONFIDENCE, UNBACKED_CONFIDENCE)
                    else -> confidenceArg ?: UNBACKED_CONFIDENCE
                }
                val days = ctx.arguments.path("expires_in_days").takeIf { it.isNumber }?.asLong()
                if (days != null && days !in 1L..365L) {
                    return@guarded ToolResult.failed("expires_in_days must be between 1 and 365.")
                }
                // The shorter of the requested days and the key's own expiresAfter wins: 30 days
                // against a key limit of 7 days expires 7 days from the clock's now. With neither,
                // expiresAt stays null.
                val expiresAt = listOfNotNull(days?.let(Duration::ofDays), key.expiresAfter)
                    .minOrNull()
                    ?.let { config.clock.instant().plus(it) }
                // MAP makes Jackson produce Map<String, Any?>. Any other JSON kind, or a missing
                // value, yields an empty map.
                val value = ctx.arguments.get("value")?.takeIf { it.isObject }
                    ?.let { Widgets.mapper.convertValue(it, MAP) }
                    ?: emptyMap()
                // The text is cut to maxNoteChars, whereas save_note fails an overlong note. A
                // MemoryConflictException raised for this generation becomes a refused result in
                // guarded.
                val record = store.save(
                    scope,
                    MemoryWrite(
                        text = body.take(config.maxNoteChars),
                        key = key.key,
                        value = value,
                        category = key.category,
                        source = source,
                        confidence = confidence,
                        expiresAt = expiresAt,
                        sourceTurnId = ctx.turnId,
                        requestId = ctx.operationId,
                    ),
                    generation,
                )
                // If USER_STATED was claimed but not backed by a quote, the difference has to be
                // explicit or the model may word the reply as though the fact were certain.
                val demoted = source != claimed
                // The reply states the demotion so the model does not present an unbacked fact as
                // certain.
                saved(
                    record,
                    "Saved the fact ${record.key}: ${record.text}" +
                        if (demoted) " Saved as INFERRED: no quote of the user's current message backed USER_STATED." else "",
                )
            }
        }
        .build()

    // --- save_note ---------------------------------------------------------------------------

    private fun saveNote() = AgentTool.builder("save_note")
        .description(
            "Save something the user explicitly asked you to remember, in their exact words. " +
                "text must be copied from the user's current message. Do not save questions " +
                "or hypotheticals." +
                if (config.keys.isNotEmpty()) {
                    " A fact that fits a remember_fact key goes there instead, never both."
                } else {
                    ""
                } +
                " Only say it was remembered after this tool succeeds.",
        )
        .effect(ToolEffect.MUTATION)
        .idempotent(true)
        .parameters {
            // Unlike remember_fact, the text is stored in full and is checked against the user's
            // message when requireQuote is set.
            addStringProperty("text", "The exact excerpt of the user's message to remember.")
            categoryProperty(this)
            required("text")
        }
        .execute { ctx ->
            guarded {
                val scope = scopeOf(ctx)
                // With saving off the call is refused before any argument is checked.
                val generation = savingGeneration(ctx, scope) ?: return@guarded savingOff()
                val text = string(ctx, "text")
                    ?: return@guarded ToolResult.failed("text is required.")
                // An overlong note fails instead of being cut, so the stored text stays an exact
                // excerpt.
                if (text.length > config.maxNoteChars) {
                    return@guarded ToolResult.failed(
                        "The note is longer than ${config.maxNoteChars} characters; save a shorter excerpt.",
                    )
                }
                // The user's own message must ask to remember something; the model's word for it
                // is not enough.
                if (!config.saveIntent(ctx.userText)) {
                    // The intent check runs on the user's message before the quote check, so a
                    // note saved without a request is refused even when its text is quoted
                    // exactly.
                    return@guarded ToolResult.refused(
                        "The user did not ask to remember anything.",
                        "Ask whether they want you to remember it.",
                    )
                }
                // quotes compares normalized text, so case, runs of whitespace and quotation marks
                // or end punctuation around the excerpt do not matter.
                if (config.requireQuote && !quotes(ctx.userText, text)) {
                    return@guarded ToolResult.refused(
                        "The note must be an exact excerpt of the user's current message.",
                        "Call save_note again with their exact words.",
                    )
                }
                // null only when categories are configured and the given one is not among them; a
                // missing category becomes the default.
                val category = category(ctx) ?: return@guarded ToolResult.failed(
                    "category must be one of: ${config.categories.joinToString()}.",
                )
                // No key is passed, so the record is a note rather than a fact, and its source is
                // always USER_STATED.
                val record = store.save(
                    scope,
                    MemoryWrite(
                        text = text,
                        category = category,
                        source = MemorySource.USER_STATED,
                        sourceTurnId = ctx.turnId,
                        requestId = ctx.operationId,
                    ),
                    generation,
                )
                saved(record, "Saved the note: ${record.text}")
            }
        }
        .build()

    // --- propose_memory_change ---------------------------------------------------------------

    private fun proposeChange() = AgentTool.builder("propose_memory_change")
        .description(
            "Propose editing (UPDATE), archiving (ARCHIVE) or forgetting (FORGET) a saved " +
                "memory. Nothing changes yet: explain the exact change to the user and ask " +
                "them to confirm. Needs the memory's id and revision from the saved memory " +
                "or recall_memory.",
        )
        .effect(ToolEffect.MUTATION)
        .idempotent(true)
        .parameters {
            addStringProperty("memory_id", "The memory's id.")
            addIntegerProperty("expected_revision", "The memory's current revision.")
            addEnumProperty("operation", MemoryOperation.entries.map { it.name }, "What to do.")
            addStringProperty("text", "UPDATE only: the new text, from the user's message.")
            required("memory_id", "expected_revision", "operation")
        }
        .execute { ctx ->
            guarded {
                val scope = scopeOf(ctx)
                val memoryId = string(ctx, "memory_id")
                    ?: return@guarded ToolResult.failed("memory_id is required.")
                // A missing or non-integer expected_revision fails the call instead of defaulting.
                val revision = ctx.arguments.path("expected_revision")
                    .takeIf { it.canConvertToInt() }?.asInt()
                    ?: return@guarded ToolResult.failed("expected_revision is required.")
                val operation = runCatching {
                    MemoryOperation.valueOf(string(ctx, "operation").orEmpty())
                }.getOrNull() ?: return@guarded ToolResult.failed("operation must be UPDATE, ARCHIVE or FORGET.")
                // Forgetting stays possible while saving is off.
                if (operation != MemoryOperation.FORGET) {
                    // Only the presence of a generation is checked here; the proposal itself is
                    // stored without one.
                    savingGeneration(ctx, scope) ?: return@guarded savingOff()
                }
                // Text sent with ARCHIVE or FORGET is dropped, so it neither enters the changeId
                // nor needs a quote.
                val newText = string(ctx, "text")?.takeIf { operation == MemoryOperation.UPDATE }
                if (operation == MemoryOperation.UPDATE && newText == null) {
                    return@guarded ToolResult.failed("UPDATE needs the new text.")
                }
                // Only UPDATE text has to appear in the user's current message, and only when
                // requireQuote is set.
                if (newText != null && config.requireQuote && !quotes(ctx.userText, newText)) {
                    return@guarded ToolResult.refused("The new text must come from the user's current message.")
                }
                // Confirms the memory exists in this scope and gives its current text for the
                // reply; the expected revision is only carried on the change.
                val memory = store.get(scope, memoryId)
                    ?: return@guarded ToolResult.failed("No memory $memoryId.")
                // Derived from scope, turn, target, operation, revision and text, so the same
                // proposal made twice in one turn gives the same changeId.
                val changeId = UUID.nameUUIDFromBytes(
                    "$scope:${ctx.turnId}:$memoryId:$operation:$revision:${newText.orEmpty()}"
                        .toByteArray(),
                ).toString()
                // The proposal lives for proposalTtl from the clock's now and is tied to this
                // conversation, which both recall_memory and confirm_memory_change filter on.
                val change = store.propose(
                    scope,
                    MemoryChange(
                        id = changeId,
                        memoryId = memoryId,
                        expectedRevision = revision,
                        operation = operation,
                        proposedTurnId = ctx.turnId,
                        expiresAt = config.clock.instant().plus(config.proposalTtl),
                        text = newText,
                        conversationId = ctx.conversationId,
                    ),
                )
                // For example "UPDATE: You don't eat dinner. → You eat dinner late."; ARCHIVE and
                // FORGET show only the operation and the current text.
                val target = buildString {
                    append(operation)
                    append(": ")
                    append(memory.text)
                    newText?.let { append(" → $it") }
                }
                // No changedResources are reported, since nothing was written to the memory
                // itself.
                ToolResult(
                    status = ToolStatus.SUCCESS,
                    content = "Proposed change ${change.id} ($target). Nothing has changed " +
                        "yet: ask the user to confirm it in their next message.",
                    outputs = listOf(
                        output(
                            MemoryOutput(
                                MemoryOutput.Action.PROPOSED,
                                memoryId = memoryId,
                                text = target,
                                key = memory.key,
                                changeId = change.id,
                                operation = operation,
                            ),
                        ),
                    ),
                )
            }
        }
        .build()

    // --- confirm_memory_change ---------------------------------------------------------------

    private fun confirmChange() = AgentTool.builder("confirm_memory_change")
        .description(
            "Apply a memory change you proposed in an earlier message, only after the user " +
                "explicitly confirmed it in their current message. A change cannot be " +
                "confirmed in the message that proposed it.",
        )
        .effect(ToolEffect.MUTATION)
        .parameters {
            addStringProperty("change_id", "The changeId from propose_memory_change or recall_memory.")
            required("change_id")
        }
        .execute { ctx ->
            guarded {
                val scope = scopeOf(ctx)
                val changeId = string(ctx, "change_id")
                    ?: return@guarded ToolResult.failed("change_id is required.")
                // A change from another conversation in the same scope is treated as absent.
                val pending = store.pending(scope)
                    .firstOrNull { it.id == changeId && it.conversationId == ctx.conversationId }
                    ?: return@guarded ToolResult.failed(
                        "No pending change $changeId in this conversation; it may have expired. Propose it again.",
                    )
                // Forgetting stays possible while saving is off.
                if (pending.operation != MemoryOperation.FORGET) {
                    // The saving check comes before the turn and intent checks, so with saving off
                    // a non-FORGET change is refused even if the user confirmed it.
                    savingGeneration(ctx, scope) ?: return@guarded savingOff()
                }
                // The confirmation must come in a later turn than the proposal, so no single model
                // call can both change memory and assent to it.
                if (pending.proposedTurnId == ctx.turnId) {
                    // Comparing turn ids forces at least one user message between proposing and
                    // confirming.
                    return@guarded ToolResult.refused(
                        "A change cannot be confirmed in the message that proposed it.",
                        "Ask the user to confirm.",
                    )
                }
                // The user's own words must confirm the change.
                if (!config.confirmIntent(ctx.userText, pending.operation)) {
                    // confirmIntent receives the operation, so the user's words are judged against
                    // the kind of change being applied.
                    return@guarded ToolResult.refused(
                        "The user's message does not confirm the change.",
                        "Ask the user to confirm it explicitly.",
                    )
                }
                // A null result means no record is left to show, which the output reports as
                // "forgotten".
                val applied = store.confirm(scope, changeId, ctx.turnId, ctx.conversationId)
                // Runs only when confirm did not throw. A save_note or remember_fact later in the
                // same turn then writes under the generation plus one.
                advance(ctx, scope)
                val target = applied?.text ?: "forgotten"
                ToolResult(
                    status = ToolStatus.SUCCESS,
                    content = "Applied ${pending.operation} to memory ${pending.memoryId}.",
                    changedResources = listOf(
                        "memory ${pending.memoryId} ${pending.operation.name.lowercase()}",
                    ),
                    outputs = listOf(
                        output(
                            MemoryOutput(
                                MemoryOutput.Action.CONFIRMED,
                                pending.memoryId,
                                text = target,
                                key = applied?.key,
                                changeId = pending.id,
                                operation = pending.operation,
                            ),
                        ),
                    ),
                )
            }
        }
        .build()

    /**
     * The enum values are sorted, so the schema does not depend on the order of the configured
     * set.
     */
    private fun categoryProperty(params: JsonObjectSchema.Builder) {
        if (config.categories.isEmpty()) {
            params.addStringProperty("category", "Optional category.")
        } else {
            params.addEnumProperty("category", config.categories.sorted(), "Optional category.")
        }
    }

    /**
     * A missing category gives the default. Any value passes when no categories are configured,
     * and otherwise an unlisted value gives null for the caller to fail.
     */
    private fun category(ctx: ToolContext): String? {
        val value = string(ctx, "category") ?: return MemoryRecord.DEFAULT_CATEGORY
        return if (config.categories.isEmpty() || value in config.categories) value else null
    }

    /**
     * The revision is part of the output id, so saving a memory again at a new revision yields a
     * distinct output, for example "memory-saved-m1-r2".
     */
    private fun saved(record: MemoryRecord, content: String): ToolResult =
        ToolResult(
            status = ToolStatus.SUCCESS,
            content = content,
            changedResources = listOf("memory ${record.id} saved"),
            outputs = listOf(
                output(
                    MemoryOutput(MemoryOutput.Action.SAVED, record.id, record.text, record.key),
                    id = "${record.id}-r${record.revision}",
                ),
            ),
        )

    /**
     * The id is the changeId when there is one, otherwise the memory id, giving ids such as
     * "memory-proposed-<changeId>" or "memory-confirmed-<changeId>".
     */
    private fun output(payload: MemoryOutput, id: String = payload.changeId ?: payload.memoryId) =
        TurnOutput(kind = Memory.OUTPUT_KIND, id = "memory-${payload.action.name.lowercase()}-$id", data = Widgets.mapper.valueToTree(payload))

    /**
     * Throwing here lets guarded answer every tool with the same refusal when no scope applies.
     */
    private fun scopeOf(ctx: ToolContext): String =
        config.scopeKey(ctx.scope) ?: throw MemoryUnavailable()

    private fun savingOff() = ToolResult.refused(
        "Saving memories is off for this conversation.",
        "Tell the user nothing new will be remembered here.",
    )

    /**
     * The generation this turn may write under, or null if it may not write at all.
     *
     * Read from the context's metadata rather than tool arguments, so the model cannot name
     * either value.
     */
    private fun savingGeneration(ctx: ToolContext, scope: String): Long? {
        // Only the exact string "true" enables writes; a missing or other value turns saving off.
        if (ctx.metadata[Memory.ENABLED_METADATA] != "true") return null
        // A missing or non-numeric generation also counts as saving off.
        val bound = ctx.metadata[Memory.GENERATION_METADATA]?.toLongOrNull() ?: return null
        // Each change already confirmed in this turn moves the generation on by one.
        val confirmed = synchronized(advanced) { advanced[turnKey(ctx, scope)] } ?: 0L
        // For example, a bound of 12 with one change already confirmed in this turn gives 13.
        return bound + confirmed
    }

    /**
     * Called after a change was confirmed in this turn.
     *
     * Keyed by scope and turn, so another scope's turn with the same id is unaffected.
     */
    private fun advance(ctx: ToolContext, scope: String) {
        // merge starts a new entry at 1 or adds 1 to the existing count, under the same lock
        // savingGeneration reads with.
        synchronized(advanced) { advanced.merge(turnKey(ctx, scope), 1L, Long::plus) }
    }

    /**
     * A NUL character separates the scope from the turn id, keeping pairs apart as long as neither
     * part contains one.
     */
    private fun turnKey(ctx: ToolContext, scope: String) = "$scope\u0000${ctx.turnId}"

    /**
     * Whether [excerpt] appears in what the user actually said this turn.
     *
     * Normalized, because a model may change case, whitespace and surrounding quotation marks
     * without changing the words.
     */
    private fun quotes(userText: String, excerpt: String): Boolean {
        val quote = normalizeForQuote(excerpt)
        // A quote that normalizes to nothing, such as only quotation marks and spaces, never
        // matches.
        if (quote.isEmpty()) return false
        // Both sides get the same normalization, so the check is a plain substring test.
        return normalizeForQuote(userText).contains(quote)
    }

    /**
     * For example "  \"I Don't   eat dinner.\" " becomes "i don't eat dinner"; the listed
     * characters are stripped only at the ends, so inner punctuation stays.
     */
    private fun normalizeForQuote(text: String): String = text.lowercase()
        .replace(Regex("\\s+"), " ")
        .trim()
        .trim('"', '\'', '\u201C', '\u201D', '.', '!')

    /**
     * Runs a tool, translating the memory exceptions into a refused or failed result.
     * Cancellation is rethrown.
     */
    private suspend fun guarded(block: suspend () -> ToolResult): ToolResult = try {
        // Every tool body runs here, so exceptions thrown from the store or from scopeOf reach the
        // handlers below.
        block()
    } catch (cancelled: CancellationException) {
        // Rethrown so cancelling the coroutine stops the call instead of becoming a tool result.
        throw cancelled
    } catch (_: MemoryUnavailable) {
        ToolResult.refused("Memory is not available for this user.")
    } catch (_: MemoryDisabledException) {
        ToolResult.refused(
            "The user turned saving memories off.",
            "Tell the user nothing new will be remembered.",
        )
    } catch (_: MemoryConflictException) {
        // The refusal tells the model to read memory again with recall_memory or to ask the user
        // to resend.
        ToolResult.refused(
            "The user's memory changed since this message was sent, so nothing was written.",
            "Read it again with recall_memory, or ask the user to send the message again.",
        )
    } catch (_: MemoryFullException) {
        ToolResult.refused(
            "The user's memory is full, so nothing was saved.",
            "Tell the user their memory is full and that they can forget memories they no longer need.",
        )
    } catch (notFound: MemoryNotFoundException) {
        // The exception's own message is kept because it names what was missing.
        ToolResult.failed(notFound.message ?: "Not found.")
    } catch (invalid: IllegalArgumentException) {
        // Any IllegalArgumentException from the body becomes a refusal; the enum parsing above
        // catches its own through runCatching first.
        ToolResult.refused(invalid.message ?: "Invalid memory request.")
    }

    /** Thrown when the conversation's scope resolves to no memory. */
    private class MemoryUnavailable : RuntimeException()

    /**
     * Returns the trimmed text of a textual argument; a missing, non-text or blank argument gives
     * null, so a number 5 sent for text counts as absent.
     */
    private fun string(ctx: ToolContext, name: String): String? =
        ctx.arguments.get(name)?.takeIf { it.isTextual }?.asText()?.trim()?.ifEmpty { null }

    private companion object {
        /**
         * The confidence of an inferred fact given none, and the cap on a USER_STATED claim that
         * no quote backed.
         */
        const val UNBACKED_CONFIDENCE = 0.5

        /** The bound on the map of confirmed changes per turn. */
        const val MAX_TRACKED_TURNS = 10_000

        /**
         * Carries the generic type Jackson needs to convert the value object into Map<String,
         * Any?>.
         */
        val MAP = object : TypeReference<Map<String, Any?>>() {}
    }
}
