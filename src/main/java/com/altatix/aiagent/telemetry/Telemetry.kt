/*
 * Turns agent events into telemetry records (spans and notes), queues them in a bounded inbox,
 * runs them through processors on a single dispatcher coroutine, and then fans each surviving
 * record out to one worker queue per sink, which batches records and exports them under a timeout.
 * onEvent converts and truncates on the caller's coroutine and only uses non-suspending trySend,
 * so a full queue drops and counts a record instead of stalling the agent. Flush markers travel
 * through the same channels as records, so a barrier completes only after everything queued ahead
 * of it has been exported and each sink's flush has run. Per-turn state links start events to
 * their completion events: captured prompts and cost totals live in two access-ordered LRU maps,
 * and every access to them is synchronized.
 */
package com.altatix.aiagent.telemetry

import com.altatix.aiagent.AgentDsl
import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.event.AgentEventListener
import com.altatix.aiagent.message.TokenUsage
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Exports the agent's event stream and per-turn outcomes to [TelemetrySink]s.
 *
 * Events are queued off the emitting coroutine, and a slow or failing sink
 * sheds load instead of blocking the run.
 *
 * Back-pressure favors liveness: when the queue or a sink's own queue is
 * full, telemetry drops while the agent keeps running. Drops are counted
 * ([stats]).
 *
 * ### Lifecycle
 *
 * [flush] suspends until every sink has acknowledged what was queued before
 * the call. [close] drains best-effort within [Config.closeTimeout], then
 * closes every sink; further events are ignored. It is idempotent, but
 * blocks (bounded) to drain.
 */
class Telemetry private constructor(
    internal val config: Config,
) : AgentEventListener, AutoCloseable {

    /**
     * Configuration shared with the DSL. Obtain validated instances only
     * through [Telemetry.create].
     */
    @AgentDsl
    class Config internal constructor() {
        /** Destinations, in registration order. */
        internal val sinks = ArrayList<SinkRegistration>()

        /** Record transforms, applied in order to every record. */
        internal val processors = ArrayList<TelemetryProcessor>()

        /** What content to carry on records — [ContentCapture.NONE] by default. */
        var capture: ContentCapture = ContentCapture.NONE

        /** Custom price book for cost estimation. Empty by default. */
        internal var priceBook: PriceBook = PriceBook.EMPTY

        /** The dispatch-queue size. Must be at least 1. */
        var queueCapacity: Int = 10_000

        /** How many records a single export call carries. Must be at least 1. */
        var batchSize: Int = 100

        /** Interval at which partial batches are flushed. */
        var flushInterval: Duration = Duration.ofSeconds(2)

        /** Total wait budget for one sink export call. */
        var exportTimeout: Duration = Duration.ofSeconds(60)

        /** Total drain budget for [close]. */
        var closeTimeout: Duration = Duration.ofSeconds(30)

        /** Maximum characters kept per content field; longer content is truncated. Must be at least 100. */
        var maxContentChars: Int = 20_000

        /** Tracked prompts and turn cost accumulators kept before the least recently used one is evicted. */
        var maxTrackedTurns: Int = 10_000

        /** The timestamp source. */
        var clock: Clock = Clock.systemUTC()

        /** Registers [sink]; [sampleRate] is applied deterministically per turn. */
        fun sink(sink: TelemetrySink, sampleRate: Double = 1.0) {
            // The rate is validated here at registration time, because create checks only the
            // queue, batch and content limits.
            require(sampleRate in 0.0..1.0) { "sampleRate must be between 0.0 and 1.0" }
            // Names must be unique because stats() keys per-sink counters by name and onError
            // reports export and close failures by name. A duplicate would merge two sinks' stats
            // entries.
            require(sinks.none { it.name == sink.name }) { "A sink named '${sink.name}' is already registered" }
            sinks.add(SinkRegistration(sink, sampleRate))
        }

        /** Registers [processor]. */
        fun processor(processor: TelemetryProcessor) {
            // Processors run in registration order inside process, and each one receives the
            // previous one's output.
            processors.add(processor)
        }

        /** Replaces the whole price book. */
        fun prices(prices: PriceBook) {
            // This and the builder overload both overwrite priceBook, so the last call wins.
            priceBook = prices
        }

        /** Configures the price book in the same builder style as the other sections. */
        fun prices(configure: PriceBook.Builder.() -> Unit) {
            priceBook = PriceBook.build(configure)
        }

        /**
         * Runs from the emitting coroutine ("convert"), the dispatcher ("processor"), the sink
         * workers and close, so it can run on different threads.
         */
        internal var onError: (stage: String, cause: Throwable) -> Unit = { _, _ -> }

        /**
         * Observes telemetry's own failures as `(stage, error)`: `"convert"`,
         * `"processor"`, plus sink names for export and close failures.
         * Default: ignored.
         */
        fun onError(handler: (stage: String, cause: Throwable) -> Unit) {
            onError = handler
        }
    }

    /**
     * A sink plus its sample rate. Sampling is keyed on the turn's trace id,
     * so each turn is either kept or skipped as a whole.
     */
    internal class SinkRegistration(
        val delegate: TelemetrySink,
        val sampleRate: Double,
    ) : TelemetrySink {
        /**
         * Sampling is deterministic: the same turn id gives the same decision on every record, so
         * a turn is never split across kept and skipped.
         */
        fun samples(turnId: String): Boolean {
            if (sampleRate >= 1.0) return true
            if (sampleRate <= 0.0) return false
            // The first eight characters of the trace id are read as hex, and the value is reduced
            // to a bucket in 0 until 1,000,000.
            val bucket = TraceIds.trace(turnId).take(8).toLong(16) % 1_000_000
            // For example, at sampleRate 0.25 a bucket of 249,999 is kept (0.249999 < 0.25) and a
            // bucket of 250,000 is skipped.
            return bucket / 1_000_000.0 < sampleRate
        }

        /**
         * Every member forwards to the delegate; only samples adds behavior.
         */
        override val name: String get() = delegate.name

        override suspend fun export(batch: List<TelemetryRecord>) = delegate.export(batch)

        override suspend fun flush() = delegate.flush()

        override suspend fun close() = delegate.close()
    }

    /**
     * Each sink gets its own bounded queue and its own coroutines, so a slow sink fills only its
     * own queue and drops only its own records.
     */
    internal inner class SinkWorker(val sink: SinkRegistration) {
        /**
         * exported and failed count records, not batches: a batch of 100 that fails adds 100 to
         * failed.
         */
        val exported = AtomicLong()
        val failed = AtomicLong()
        /**
         * dropped counts records refused because this worker's queue was full. skipped counts
         * records this sink's sampling rejected.
         */
        val dropped = AtomicLong()
        val skipped = AtomicLong()
        /**
         * The worker queue uses the same capacity as the inbox.
         */
        internal val queue = Channel<Item>(config.queueCapacity)

        fun offer(record: TelemetryRecord) {
            // Sampling runs before enqueueing, so a skipped record never takes queue space and is
            // never also counted as dropped.
            if (!sink.samples(record.turnId)) {
                skipped.incrementAndGet()
                return
            }
            // trySend never suspends, so the dispatcher is not held up by a slow sink; the record
            // is lost instead.
            if (queue.trySend(Item.Record(record)).isFailure) dropped.incrementAndGet()
        }

        /**
         * Unlike offer, this uses the suspending send, so a flush marker is never dropped; the
         * dispatcher waits here if the worker queue is full.
         */
        suspend fun requestFlush(): CompletableDeferred<Unit> = CompletableDeferred<Unit>()
            .also { queue.send(Item.Flush(it)) }

        fun start() {
            // Batches records and exports them when full, on a tick, or on a flush request.
            scope.launch {
                // Only this coroutine touches the batch, so it needs no locking.
                val batch = ArrayList<TelemetryRecord>()
                for (item in queue) when (item) {
                    is Item.Record -> {
                        batch.add(item.record)
                        // With batchSize 100, the 100th buffered record triggers an export of all
                        // 100.
                        if (batch.size >= config.batchSize) export(batch)
                    }
                    is Item.Flush -> {
                        // The order matters: the pending batch is exported first, then the sink is
                        // flushed, then the caller is released. The acknowledgment therefore
                        // covers everything queued before the marker.
                        if (batch.isNotEmpty()) export(batch)
                        guarded { sink.flush() }
                        // Completes even when the export or the flush failed, because guarded
                        // reports failures and returns false instead of throwing.
                        item.done.complete(Unit)
                    }
                    Item.Tick -> if (batch.isNotEmpty()) export(batch)
                }
            }
            // Periodically ticks the queue so partial batches do not go stale.
            scope.launch {
                // Loops until scope is cancelled in close.
                while (true) {
                    delay(config.flushInterval.toMillis())
                    // A tick that does not fit in a full queue is simply lost and is not counted;
                    // the full queue will fill batches on its own.
                    queue.trySend(Item.Tick)
                }
            }
        }

        suspend fun export(batch: MutableList<TelemetryRecord>) {
            // The records are copied before clearing, so the list handed to the sink is not
            // changed by later adds to the reused buffer.
            val records = batch.toList()
            batch.clear()
            val ok = guarded { sink.export(records) }
            // A failed or timed-out batch is not retried; its records are only counted as failed.
            if (ok) exported.addAndGet(records.size.toLong()) else failed.addAndGet(records.size.toLong())
        }

        /**
         * Every sink call is bounded by exportTimeout and reports failures under the sink's name.
         */
        internal suspend fun guarded(block: suspend () -> Unit): Boolean = try {
            withTimeout(config.exportTimeout.toMillis()) { block() }
            true
        } catch (error: Exception) {
            // TimeoutCancellationException is a subclass of CancellationException. This line
            // rethrows real cancellation, such as scope.cancel during close, while treating a
            // timeout as an ordinary failure.
            if (error is CancellationException && error !is TimeoutCancellationException) throw error
            config.onError(sink.name, error)
            false
        }
    }

    /**
     * The SupervisorJob keeps one failing coroutine from cancelling the dispatcher or the other
     * sinks' workers.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("ai-agent-telemetry"),
    )
    internal val inbox = Channel<Item>(config.queueCapacity)
    private val closed = AtomicBoolean(false)
    /**
     * received counts every converted record, including records later dropped at the inbox.
     */
    private val received = AtomicLong()
    /**
     * Counts only drops at the inbox; per-sink drops are kept in each worker.
     */
    private val dropped = AtomicLong()
    /**
     * The workers are built from config.sinks once, at construction.
     */
    private val workers = config.sinks.map { SinkWorker(it) }
    /**
     * The third constructor argument true makes the map access-ordered, so get, put and remove
     * refresh recency. removeEldestEntry then evicts the least recently touched entry once size
     * exceeds maxTrackedTurns: with 10,000, the 10,001st key evicts one. The map is not
     * thread-safe, so every use is inside synchronized(prompts).
     */
    private val prompts = object : LinkedHashMap<String, AgentEvent.ModelCallStarted>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, AgentEvent.ModelCallStarted>?) =
            size > config.maxTrackedTurns
    }
    /**
     * Same LRU scheme as prompts, keyed by turn id and guarded by synchronized(totals).
     */
    private val totals = object : LinkedHashMap<String, Totals>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Totals>?) =
            size > config.maxTrackedTurns
    }

    /**
     * The background coroutines start in the constructor, so every instance is live as soon as
     * create returns.
     */
    init {
        workers.forEach { it.start() }
        scope.launch { dispatch() }
    }

    companion object {
        /**
         * Captures a leading identifier, optionally package-qualified, that ends in Exception or
         * Error. For example, "java.io.IOException: disk full" yields "java.io.IOException", and
         * the text after it is discarded.
         */
        private val ERROR_KIND = Regex(
            """^\s*((?:[A-Za-z_$][\w$]*\.)*[A-Za-z_$][\w$]*(?:Exception|Error))\b""",
        )

        /**
         * Creates, starts, and validates telemetry. The returned handle must
         * be closed to flush and stop the background coroutines.
         */
        fun create(configure: Config.() -> Unit): Telemetry {
            // Validation runs after the DSL block, so the checks see the final values.
            val config = Config().apply(configure)
            require(config.queueCapacity >= 1 && config.batchSize >= 1) {
                "queueCapacity and batchSize must be at least 1"
            }
            require(config.maxContentChars >= 100) { "maxContentChars must be at least 100" }
            return Telemetry(config)
        }
    }

    val capture: ContentCapture get() = config.capture

    override suspend fun onEvent(event: AgentEvent) {
        // After close, events are ignored silently and are not counted as received or dropped.
        if (closed.get()) return
        val records = try {
            // Conversion runs on the caller's coroutine, so the clock, the price book and the map
            // locks are all used on that thread.
            convert(event)
        } catch (error: CancellationException) {
            // Caller cancellation is rethrown rather than reported as a conversion failure.
            throw error
        } catch (error: Exception) {
            // A conversion failure loses this one event and is reported under "convert".
            config.onError("convert", error)
            return
        }
        for (record in records) {
            received.incrementAndGet()
            // Truncation happens before queueing, so processors and sinks see only the limited
            // content. A full inbox drops the record and counts it.
            if (inbox.trySend(Item.Record(limit(record))).isFailure) dropped.incrementAndGet()
        }
    }

    /** Waits until every sink acknowledges everything received before this call. */
    suspend fun flush() {
        // Returns at once after close instead of waiting on a dispatcher that may already be
        // cancelled.
        if (closed.get()) return
        val barrier = CompletableDeferred<Unit>()
        // The barrier uses a suspending send, so it queues behind every record already in the
        // inbox; the caller may wait here while the inbox is full.
        inbox.send(Item.Flush(barrier))
        barrier.await()
    }

    /** Drains in the bounded close budget, closes sinks, stops processing, and is idempotent. */
    override fun close() {
        // The flag is set before draining, so onEvent stops accepting new events during the drain,
        // and any later close returns immediately.
        if (!closed.compareAndSet(false, true)) return
        // runBlocking blocks the calling thread for the whole drain and for every sink close.
        runBlocking {
            // If the drain exceeds closeTimeout, withTimeoutOrNull gives up without reporting
            // anything, and the sinks are closed anyway.
            withTimeoutOrNull(config.closeTimeout.toMillis()) {
                val drained = CompletableDeferred<Unit>()
                inbox.send(Item.Flush(drained))
                drained.await()
            }
            for (worker in workers) {
                try {
                    // Each sink close has its own exportTimeout. With the defaults and two sinks,
                    // close can block for up to 30 + 2 × 60 = 150 seconds.
                    withTimeout(config.exportTimeout.toMillis()) { worker.sink.close() }
                } catch (error: Exception) {
                    // Failures, including timeouts, are reported under the sink's name, and the
                    // remaining sinks are still closed.
                    config.onError(worker.sink.name, error)
                }
            }
        }
        // Cancelling the scope stops the dispatcher, the workers and the tickers; records still
        // queued are discarded.
        scope.cancel()
    }

    /** A snapshot of the telemetry queue's counters. */
    fun stats(): TelemetryStats = TelemetryStats(
        received = received.get(),
        dropped = dropped.get() + workers.sumOf { it.dropped.get() },
        sinks = workers.associate {
            // The total dropped figure adds inbox drops to every worker's drops; skipped records
            // are not included in it.
            it.sink.name to TelemetryStats.SinkStats(
                it.exported.get(), it.failed.get(), it.dropped.get(), it.skipped.get(),
            )
        },
    )

    // --- Dispatcher -------------------------------------------------------

    private suspend fun dispatch() {
        // A single coroutine drains the inbox in order, so records queued before a flush are
        // offered to every worker before that flush's markers.
        for (item in inbox) when (item) {
            is Item.Flush -> {
                // Each requestFlush suspends until its marker is queued behind the records already
                // offered to that worker.
                val acks = workers.map { it.requestFlush() }
                // Waiting in a separate coroutine lets the dispatcher keep moving records while
                // sinks finish flushing. The caller is released only after every worker has
                // acknowledged.
                scope.launch {
                    acks.forEach { it.await() }
                    item.done.complete(Unit)
                }
            }
            is Item.Record -> process(item.record)?.let { record ->
                workers.forEach { it.offer(record) }
            }
            // Only worker queues act on ticks; the dispatcher ignores them.
            Item.Tick -> {}
        }
    }

    /**
     * The processors form a chain. A null from any processor drops the record for every sink.
     */
    private suspend fun process(record: TelemetryRecord): TelemetryRecord? {
        var current = record
        for (processor in config.processors) {
            current = try {
                // The early return leaves the loop, so the later processors never see a dropped
                // record.
                processor.process(current) ?: return null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A throwing processor is reported under "processor", and the record is dropped
                // rather than passed on unprocessed.
                config.onError("processor", error)
                return null
            }
        }
        return current
    }

    /** Content fields are truncated to [Config.maxContentChars] before queueing. */
    private fun limit(record: TelemetryRecord): TelemetryRecord {
        val max = config.maxContentChars
        // For example, with max 100 a 150-character field becomes its first 100 characters plus
        // "…[truncated 50 chars]". The result is therefore longer than max by the length of the
        // marker.
        return record.mapContent { if (it.length <= max) it else it.take(max) + "…[truncated ${it.length - max} chars]" }
    }

    /** The exception kind only, never its message. */
    private fun errorKind(message: String): String = ERROR_KIND.find(message)?.groupValues?.get(1)
        ?: "error (message not captured: ContentCapture.NONE)"

    // --- Conversion ---------------------------------------------------------

    private fun convert(event: AgentEvent): List<TelemetryRecord> {
        // One instant is taken per event and used as the end time, or the only time, of every
        // record built from it.
        val now = config.clock.instant()
        // The trace id and root span id are both derived from the turn id. Every record of a turn
        // therefore shares one trace and one parent, and the TurnSpan uses rootSpan as its own
        // span id.
        val trace = TraceIds.trace(event.turnId)
        val rootSpan = TraceIds.turn(event.turnId)
        // withIo gates tool arguments, tool results, model output, turn input and output, metadata
        // and full error text. withMessages gates the prompt's system text and messages.
        val withIo = config.capture.includes(ContentCapture.IO)
        val withMessages = config.capture.includes(ContentCapture.FULL)
        val records: List<TelemetryRecord> = when (event) {
            is AgentEvent.ModelCallCompleted -> convertModel(event, trace, rootSpan, now, withIo)
            is AgentEvent.ModelCallStarted -> {
                if (withMessages && (event.system != null || event.messages != null)) {
                    // The prompt is stored only under FULL capture and only when there is content,
                    // under the key "turnId/callId". convertModel removes it when the call
                    // completes.
                    synchronized(prompts) { prompts[event.turnId + "/" + event.callId] = event }
                }
                emptyList()
            }
            is AgentEvent.ModelCallFailed -> {
                // When callId is empty, the span id falls back to purpose-iteration, the same
                // formula convertModel uses, so a given call gets the same span id either way.
                val span = TraceIds.span("model", event.turnId, event.callId.ifEmpty { "${event.purpose}-${event.iteration}" })
                // A failed call has no effective model or usage, so the record reports the
                // requested model, zero usage and no cost.
                listOf(
                    GenerationSpan(
                        traceId = trace,
                        spanId = span,
                        parentSpanId = rootSpan,
                        conversationId = event.conversationId,
                        turnId = event.turnId,
                        agentName = event.agentName,
                        startTime = startTime(now, event.latencyMs),
                        endTime = now,
                        scope = event.scope,
                        callId = event.callId,
                        purpose = event.purpose,
                        iteration = event.iteration,
                        route = event.route,
                        requestedModel = event.requestedModel,
                        model = event.requestedModel,
                        usage = TokenUsage.ZERO,
                        cost = null,
                        error = event.error?.let { if (withIo) it else errorKind(it) },
                    ),
                )
            }
            is AgentEvent.ToolCallStarted -> emptyList()
            is AgentEvent.ToolCallCompleted -> {
                // The tool span id combines iteration, callId and tool name, so a repeated call id
                // in a later iteration gets a distinct span.
                val span = TraceIds.span("tool", event.turnId, event.iteration, event.callId, event.toolName)
                listOf(
                    ToolSpan(
                        traceId = trace,
                        spanId = span,
                        parentSpanId = rootSpan,
                        conversationId = event.conversationId,
                        turnId = event.turnId,
                        agentName = event.agentName.ifEmpty { agentOf(event.turnId) },
                        startTime = startTime(now, event.latencyMs),
                        endTime = now,
                        callId = event.callId,
                        toolName = event.toolName,
                        iteration = event.iteration,
                        status = event.status,
                        replayed = event.replayed,
                        arguments = if (withIo) event.arguments else null,
                        result = if (withIo) event.result else null,
                        scope = event.scope,
                    ),
                )
            }
            is AgentEvent.TurnCompleted -> {
                // Removing the accumulator frees the turn's entry. Notes emitted for this turn
                // afterwards find no agent name in totals.
                val accumulated = synchronized(totals) { totals.remove(event.turnId) }
                val terminal = event.result
                // A start time that is missing, or not strictly before now, falls back to now, so
                // the span never has a negative duration.
                val startedAt = event.startedAt
                    ?.takeIf { it.isBefore(now) }
                    ?: now
                // cost is null when no model call in the turn was priced or when the turn mixed
                // currencies. Metadata keys gain a prefix, for example "user" becomes
                // "metadata.user".
                listOf(
                    TurnSpan(
                        traceId = trace,
                        spanId = rootSpan,
                        conversationId = event.conversationId,
                        turnId = event.turnId,
                        agentName = event.agentName,
                        startTime = startedAt,
                        endTime = now,
                        scope = event.scope,
                        verdict = terminal.verdict,
                        usage = terminal.usage,
                        totalUsage = terminal.usage,
                        cost = accumulated?.cost,
                        iterations = terminal.iterations,
                        toolCalls = terminal.toolCalls,
                        failedToolCalls = terminal.failedToolCalls,
                        unconfirmedToolCalls = terminal.unconfirmedToolCalls,
                        error = terminal.error?.let { if (withIo) it else errorKind(it) },
                        input = if (withIo) event.userText else null,
                        output = terminal.text.takeIf { withIo && it.isNotEmpty() },
                        outputKinds = terminal.outputs.map { it.kind }.distinct(),
                        attributes = if (withIo) event.metadata.mapKeys { "metadata.${it.key}" } else emptyMap(),
                    ),
                )
            }
            is AgentEvent.SkillsActivated -> listOf(
                note(event, trace, rootSpan, now, "skills_activated", TelemetryLevel.INFO, mapOf("skills" to event.skills.joinToString(","))),
            )
            is AgentEvent.ToolsSelected -> listOf(
                note(
                    event, trace, rootSpan, now, "tools_selected", TelemetryLevel.INFO,
                    mapOf(
                        "selected" to event.selected.joinToString(","),
                        "candidates" to event.candidates.toString(),
                        "latencyMs" to event.latencyMs.toString(),
                    ),
                ),
            )
            is AgentEvent.ToolsDiscovered -> listOf(
                note(
                    event, trace, rootSpan, now, "tools_discovered",
                    if (event.failure == null) TelemetryLevel.INFO else TelemetryLevel.WARNING,
                    mapOf(
                        "found" to event.found.joinToString(","),
                        "candidates" to event.candidates.toString(),
                        "latencyMs" to event.latencyMs.toString(),
                        "failure" to (event.failure?.name ?: ""),
                        "inputTokens" to event.usage.inputTokens.toString(),
                    ),
                ),
            )
            is AgentEvent.InjectionDetected -> listOf(
                note(
                    event, trace, rootSpan, now, "injection_detected", TelemetryLevel.WARNING,
                    mapOf("origin" to event.origin.name, "source" to event.source, "risk" to event.risk.name, "reasons" to event.reasons.joinToString("; ")),
                ),
            )
            is AgentEvent.CompactionCompleted -> listOf(
                note(
                    event, trace, rootSpan, now, "compaction_completed", TelemetryLevel.INFO,
                    mapOf("checkpointId" to event.checkpointId, "summarizedEntries" to event.summarizedEntries.toString()),
                ),
            )
            is AgentEvent.CompactionFailed -> listOf(
                note(event, trace, rootSpan, now, "compaction_failed", TelemetryLevel.WARNING, mapOf("reason" to event.reason)),
            )
            is AgentEvent.OutputProduced -> listOf(
                note(
                    event, trace, rootSpan, now, "output_produced", TelemetryLevel.DEBUG,
                    mapOf("kind" to event.output.kind, "id" to event.output.id, "source" to (event.output.source ?: "")),
                ),
            )
            is AgentEvent.TurnStarted -> synchronized(totals) {
                // Creates the turn's accumulator and records the agent name for later tool spans
                // and notes. Touching the entry also refreshes its LRU position.
                totals.getOrPut(event.turnId) { Totals() }.agentName = event.agentName
                emptyList()
            }
            is AgentEvent.TextDelta -> emptyList()
            is AgentEvent.TurnStopRequested -> listOf(
                note(event, trace, rootSpan, now, "turn_stop_requested", TelemetryLevel.INFO, emptyMap()),
            )
        }
        // Prompt system text and messages are carried only under FULL capture.
        return if (withMessages) records else records.map {
            // Records are copied only when a prompt field is actually set; every other record
            // passes through unchanged.
            if (it is GenerationSpan && (it.system != null || it.messages != null)) it.copy(system = null, messages = null) else it
        }
    }

    /**
     * Builds the span for one completed model call, and as side effects consumes the stored prompt
     * and adds the call's cost to the turn totals.
     */
    private fun convertModel(
        event: AgentEvent.ModelCallCompleted,
        trace: String,
        rootSpan: String,
        now: Instant,
        withIo: Boolean,
    ): List<TelemetryRecord> {
        // cost can be null when the price book has no price for the model; an unpriced call then
        // adds nothing to the turn total.
        val cost = with(config.priceBook) {
            cost(event.usage, event.effectiveModel, event.requestedModel)
        }
        // The stored prompt is removed here, so each captured prompt is attached to only one
        // completed call.
        val promptEvent = synchronized(prompts) { prompts.remove(event.turnId + "/" + event.callId) }
        synchronized(totals) {
            val accumulated = totals.getOrPut(event.turnId) { Totals() }
            // An empty agent name does not overwrite the name recorded at TurnStarted.
            if (event.agentName.isNotEmpty()) accumulated.agentName = event.agentName
            if (cost != null) accumulated.add(cost)
        }
        val spanId = TraceIds.span("model", event.turnId, event.callId.ifEmpty { "${event.purpose}-${event.iteration}" })
        // model prefers the effective model and falls back to the requested one when the provider
        // did not report one.
        return listOf(
            GenerationSpan(
                traceId = trace,
                spanId = spanId,
                parentSpanId = rootSpan,
                conversationId = event.conversationId,
                turnId = event.turnId,
                agentName = event.agentName,
                startTime = startTime(now, event.latencyMs),
                endTime = now,
                scope = event.scope,
                callId = event.callId,
                purpose = event.purpose,
                iteration = event.iteration,
                route = event.route,
                requestedModel = event.requestedModel,
                model = event.effectiveModel ?: event.requestedModel,
                usage = event.usage,
                cost = cost,
                finishReason = event.finishReason,
                toolCallCount = event.toolCallCount,
                fallbackReason = event.fallbackReason,
                promptBreakdown = event.promptBreakdown,
                system = promptEvent?.system,
                messages = promptEvent?.messages,
                output = if (withIo) event.output else null,
            ),
        )
    }

    /**
     * Negative latency is clamped to zero, so the start never falls after the end. A latency of
     * 200 gives now minus 200 ms.
     */
    private fun startTime(now: Instant, latencyMs: Long): Instant = now.minusMillis(latencyMs.coerceAtLeast(0))

    /**
     * Returns an empty string once the turn's accumulator is evicted or removed at TurnCompleted.
     */
    private fun agentOf(turnId: String): String = synchronized(totals) { totals[turnId]?.agentName ?: "" }

    private fun note(
        event: AgentEvent,
        trace: String,
        rootSpan: String,
        now: Instant,
        name: String,
        level: TelemetryLevel,
        data: Map<String, String>,
        agentName: String = agentOf(event.turnId),
    ): TelemetryEvent {
        // Hashing data's string form into the span id means two notes with the same name but
        // different data get different ids, while identical notes get identical ids.
        val spanId = TraceIds.span("event", event.turnId, name, data.toString())
        return TelemetryEvent(
            traceId = trace,
            spanId = spanId,
            parentSpanId = rootSpan,
            conversationId = event.conversationId,
            turnId = event.turnId,
            agentName = agentName,
            startTime = now,
            name = name,
            level = level,
            data = data,
        )
    }

    /** Per-turn cost accumulators. Turns with mixed currencies do not sum. */
    private class Totals {
        /**
         * Set at TurnStarted and refreshed by each completed model call that carries a non-empty
         * agent name.
         */
        var agentName: String = ""
        var cost: Cost? = null
        var mixedCurrencies = false

        /**
         * Costs in one currency sum, for example 0.01 + 0.02 = 0.03. A cost in a second currency
         * sets mixedCurrencies and clears the total to null. Every later add is then ignored, so
         * the turn never reports a partial sum.
         */
        fun add(cost: Cost) {
            val current = this.cost
            when {
                mixedCurrencies -> return
                current == null -> this.cost = cost
                current.currency == cost.currency -> this.cost = current + cost
                else -> {
                    mixedCurrencies = true
                    this.cost = null
                }
            }
        }
    }

    /**
     * Records, flush markers and ticks share one channel type, so ordering between them comes from
     * a single queue.
     */
    internal sealed interface Item {
        class Record(val record: TelemetryRecord) : Item
        /**
         * done is completed by whoever consumes the marker: a sink worker, or the dispatcher's
         * waiting coroutine once all workers have acknowledged.
         */
        class Flush(val done: CompletableDeferred<Unit>) : Item
        object Tick : Item
    }
}
