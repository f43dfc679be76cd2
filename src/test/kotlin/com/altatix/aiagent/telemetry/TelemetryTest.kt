/*
 * Tests Telemetry, installed through the Observability plugin. Each turn yields a root TurnSpan
 * with GenerationSpan and ToolSpan children, which pass through processors and a bounded queue to
 * sinks in batches. Tests cover span linking, usage and cost, content capture and truncation,
 * redaction with `mapContent`, per-sink sampling, and `stats()` counts for slow, failing and stuck
 * sinks, a full queue and failing processors. `turn` runs one agent turn and then flushes, so the
 * sinks already hold that turn's records when the assertions run.
 */
package com.altatix.aiagent.telemetry

import com.altatix.aiagent.Agent
import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.TokenUsage
import com.altatix.aiagent.message.ToolCall
import com.altatix.aiagent.message.ToolMessage
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ModelStreamListener
import com.altatix.aiagent.tool.AgentTool
import com.altatix.aiagent.tool.ToolResult
import com.altatix.aiagent.tool.ToolStatus
import com.altatix.aiagent.turn.CompletionVerdict
import com.altatix.aiagent.turn.TurnRequest
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class TelemetryTest {
    /** Calls `weather` when the user names it, then answers with the tool's result; usage follows the text sizes. */
    private class WeatherModel : ModelClient {
        /**
         * The requested model id differs from the "echo-1" every response reports. This lets the
         * spans keep `requestedModel` and `model` apart.
         */
        override val modelId = "test:echo"

        override suspend fun generate(request: ModelRequest, stream: ModelStreamListener?): ModelResponse {
            val user = request.messages.filterIsInstance<UserMessage>().last().text
            // A tool result as the last message means this is the second call, which answers with
            // the forecast.
            val result = request.messages.last() as? ToolMessage
            val message = when {
                result != null -> AssistantMessage(text = "Forecast: ${result.text}")
                "weather" in user && request.tools.any { it.name == "weather" } ->
                    AssistantMessage(toolCalls = listOf(ToolCall("call-1", "weather", """{"city":"${user.substringAfterLast(' ')}"}""")))
                else -> AssistantMessage(text = "You said: $user")
            }
            // Input tokens are the total character count of all messages. Output is the reply text
            // length plus 10, so usage differs between the two generations.
            val input = request.messages.sumOf { it.text.length }
            return ModelResponse(message, TokenUsage(inputTokens = input, outputTokens = message.text.length + 10), modelId = "echo-1")
        }
    }

    private val weather = AgentTool.builder("weather")
        .description("Weather for a city")
        .trustedOutput()
        .parameters { addStringProperty("city") }
        .execute { ToolResult.success("sunny in ${it.arguments["city"].asText()}") }
        .build()

    /**
     * Each call builds a new agent, but they all report into the same telemetry.
     */
    private fun agent(telemetry: Telemetry) = Agent.builder("forecaster")
        .model(WeatherModel())
        .tools(weather)
        .install(Observability) { telemetry(telemetry) }
        .build()

    private fun turn(telemetry: Telemetry, text: String = "What is the weather in Paris") = runBlocking {
        val result = agent(telemetry).run(TurnRequest("conv-1", text))
        // Without the flush, queued records could still be unexported when the caller inspects the
        // sinks.
        telemetry.flush()
        result
    }

    @Test
    fun `a turn with a tool call exports linked spans with usage and cost`() {
        val sink = RecordingTelemetrySink()
        val viaLambda = CopyOnWriteArrayList<TelemetryRecord>()
        val telemetry = Telemetry.create {
            sink(sink)
            sink(TelemetrySink.of("lambda") { viaLambda.addAll(it) })
            // The pattern matches the reported "echo-1", not the requested id. At 1,000,000 per
            // million tokens, cost equals token counts: 40 input tokens cost 40.0 and each output
            // token costs 2.0.
            prices { price("echo-*", ModelPrice(inputPerMillion = 1_000_000.0, outputPerMillion = 2_000_000.0)) }
        }
        val result = turn(telemetry)
        assertEquals("Forecast: sunny in Paris", result.text)

        // `of<T>()` filters the recorded records by type. This turn yields one root, two
        // generations and one tool span.
        val root = sink.of<TurnSpan>().single()
        val generations = sink.of<GenerationSpan>()
        val tool = sink.of<ToolSpan>().single()
        assertEquals(2, generations.size)
        assertEquals(CompletionVerdict.FINISHED, root.verdict)
        assertEquals("weather", tool.toolName)
        assertEquals(ToolStatus.SUCCESS, tool.status)
        // Every child shares the root's trace id and names the root span as its parent.
        for (span in generations + tool) {
            assertEquals(root.traceId, span.traceId)
            assertEquals(root.spanId, span.parentSpanId)
        }
        for (span in generations) {
            assertEquals("test:echo", span.requestedModel)
            assertEquals("echo-1", span.model)
            assertEquals(Cost(span.usage.inputTokens.toDouble(), span.usage.outputTokens * 2.0), span.cost)
        }
        // The root's usage and cost are the sums over its generations.
        assertEquals(generations.map { it.usage }.reduce(TokenUsage::plus), root.usage)
        assertEquals(generations.map { it.cost!! }.reduce(Cost::plus), root.cost)
        // The lambda sink received the same records in the same order.
        assertEquals(sink.records, viaLambda)
        telemetry.close()
    }

    @Test
    fun `mapContent on an event transforms its data and metadata attributes only`() {
        // Positional arguments: trace, span, no parent, conversation, turn, agent, time, name and
        // level.
        val event = TelemetryEvent(
            "trace", "span", null, "conv-1", "turn-1", "agent", Instant.EPOCH, "note", TelemetryLevel.INFO,
            data = mapOf("reason" to "card 4111"), attributes = mapOf("metadata.user" to "ann", "region" to "eu"),
        )
        val redacted = event.mapContent { "***" }
        assertEquals(mapOf("reason" to "***"), redacted.data)
        // Only the "metadata."-prefixed attribute is replaced. "region" keeps its value.
        assertEquals(mapOf("metadata.user" to "***", "region" to "eu"), redacted.attributes)
    }

    @Test
    fun `content capture levels decide the content and cut it at maxContentChars`() {
        fun capture(level: ContentCapture, text: String = "What is the weather in Paris"): RecordingTelemetrySink {
            val sink = RecordingTelemetrySink()
            // `use` closes the telemetry after the turn, so every record is exported before the
            // sink is read.
            Telemetry.create { sink(sink); capture = level; maxContentChars = 100 }.use { turn(it, text) }
            return sink
        }
        val none = capture(ContentCapture.NONE)
        // `NONE` records no input, tool arguments, outputs or messages.
        assertNull(none.of<TurnSpan>().single().input)
        assertNull(none.of<ToolSpan>().single().arguments)
        assertTrue(none.of<GenerationSpan>().all { it.output == null && it.messages == null })

        val io = capture(ContentCapture.IO)
        assertEquals("What is the weather in Paris", io.of<TurnSpan>().single().input)
        assertEquals("sunny in Paris", io.of<ToolSpan>().single().result)
        assertEquals("Forecast: sunny in Paris", io.of<GenerationSpan>().last().output?.text)
        // `IO` keeps inputs, results and outputs but not the full message list. `FULL` adds it.
        assertTrue(io.of<GenerationSpan>().all { it.messages == null })

        assertTrue(capture(ContentCapture.FULL).of<GenerationSpan>().all { it.messages != null })

        val long = "x".repeat(100) + "yz"
        val cut = capture(ContentCapture.IO, long).of<TurnSpan>().single()
        // 102 characters cut at 100 keep the first 100 and append a marker counting the 2 dropped
        // characters.
        assertEquals("x".repeat(100) + "…[truncated 2 chars]", cut.input)
    }

    @Test
    fun `processors run in order and sampleRate keeps or drops whole turns`() {
        val all = RecordingTelemetrySink("all")
        val sampled = RecordingTelemetrySink("sampled")
        val telemetry = Telemetry.create {
            sink(all)
            sink(sampled, sampleRate = 0.5)
            // Processors run in registration order: "a" is set, then "b" is appended, giving "ab".
            // A `null` return, as for tool spans, drops the record.
            processor { it.withAttributes(mapOf("order" to "a")) }
            processor { it.withAttributes(mapOf("order" to it.attributes["order"] + "b")) }
            processor { record -> record.takeIf { it !is ToolSpan } }
        }
        repeat(12) { turn(telemetry) }

        assertTrue(all.records.isNotEmpty())
        assertTrue(all.records.all { it.attributes["order"] == "ab" })
        assertTrue(all.of<ToolSpan>().isEmpty())
        val byTurn = all.records.groupBy { it.turnId }
        val kept = sampled.records.groupBy { it.turnId }
        // Each turn the sampled sink kept arrives complete and unchanged, so sampling keeps or
        // drops whole turns.
        for ((turnId, records) in kept) assertEquals(byTurn[turnId], records)
        val stats = telemetry.stats().sinks.getValue("sampled")
        // The sampled sink marks every received record as either exported or skipped.
        assertEquals(all.records.size.toLong(), stats.exported + stats.skipped)
        telemetry.close()
    }

    @Test
    fun `flush, close and stats account for slow and failing sinks while the agent keeps running`() {
        val errors = CopyOnWriteArrayList<String>()
        // Its 200 ms delay per batch stays within the 1,000 ms export timeout, while the "stuck"
        // sink's 10 s delay exceeds it.
        val slow = object : TelemetrySink {
            val received = CopyOnWriteArrayList<TelemetryRecord>()
            var closed = false
            override val name = "slow"
            override suspend fun export(batch: List<TelemetryRecord>) {
                delay(200)
                received.addAll(batch)
            }
            override suspend fun close() { closed = true }
        }
        val telemetry = Telemetry.create {
            sink(slow)
            sink(TelemetrySink.of("broken") { error("disk full") })
            sink(TelemetrySink.of("stuck") { delay(10_000) })
            exportTimeout = Duration.ofMillis(1_000)
            onError { stage, _ -> errors.add(stage) }
        }
        val result = turn(telemetry)
        // Sink failures do not reach the turn, which still finishes normally.
        assertEquals(CompletionVerdict.FINISHED, result.verdict)

        val count = telemetry.stats().received
        assertEquals(count.toInt(), slow.received.size)
        val stats = telemetry.stats().sinks
        // The slow sink exports every received record, while each record counts as failed for
        // "broken" and for "stuck".
        assertEquals(count, stats.getValue("slow").exported)
        assertEquals(count, stats.getValue("broken").failed)
        assertEquals(count, stats.getValue("stuck").failed)
        // For export failures, `onError` reports the sink's name as the stage.
        assertTrue(errors.containsAll(listOf("broken", "stuck")))

        telemetry.close()
        assertTrue(slow.closed)
        // After `close`, new events are no longer counted as received.
        runBlocking { telemetry.onEvent(AgentEvent.TurnStopRequested("conv-1", "t")) }
        assertEquals(count, telemetry.stats().received)
    }

    @Test
    fun `a full queue drops records and counts them`() {
        // A one-record queue with one-record batches and a stuck sink fills at once. The short
        // close timeout keeps `close` from waiting on the stuck export.
        val telemetry = Telemetry.create {
            sink(TelemetrySink.of("stuck") { delay(10_000) })
            queueCapacity = 1
            batchSize = 1
            closeTimeout = Duration.ofMillis(100)
            exportTimeout = Duration.ofMillis(2_000)
        }
        runBlocking { agent(telemetry).run(TurnRequest("conv-1", "What is the weather in Paris")) }
        val stats = telemetry.stats()
        // The turn emits more records than the blocked queue can hold, so some are dropped and
        // counted.
        assertTrue(stats.dropped > 0)
        telemetry.close()
    }

    @Test
    fun `a failing processor drops its record and is reported`() {
        val sink = RecordingTelemetrySink()
        val errors = CopyOnWriteArrayList<String>()
        val telemetry = Telemetry.create {
            sink(sink)
            // Only tool spans throw. That one record is dropped, the rest pass, and the single
            // error is reported with stage "processor".
            processor { if (it is ToolSpan) error("boom") else it }
            onError { stage, _ -> errors.add(stage) }
        }
        turn(telemetry)
        assertTrue(sink.of<ToolSpan>().isEmpty())
        assertNotNull(sink.of<TurnSpan>().singleOrNull())
        assertEquals(listOf("processor"), errors)
        telemetry.close()
    }

    @Test
    fun `sampling keeps a turn at every rate above its bucket and nothing at rate zero`() {
        val low = RecordingTelemetrySink("low")
        val high = RecordingTelemetrySink("high")
        val none = RecordingTelemetrySink("none")
        val telemetry = Telemetry.create { sink(low, 0.3); sink(high, 0.7); sink(none, 0.0) }
        repeat(10) { turn(telemetry) }
        // Turns kept at rate 0.3 are a subset of those kept at 0.7, as the test's name says: a
        // turn is kept by every sink whose rate is above its bucket.
        assertTrue(high.records.map { it.turnId }.toSet().containsAll(low.records.map { it.turnId }.toSet()))
        assertTrue(none.records.isEmpty())
        // At rate zero, every received record is counted as skipped.
        assertEquals(telemetry.stats().received, telemetry.stats().sinks.getValue("none").skipped)
        telemetry.close()
    }
}
