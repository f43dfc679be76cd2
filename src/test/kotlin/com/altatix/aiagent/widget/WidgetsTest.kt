/*
 * Installs the Widgets plugin on an agent whose model calls the tool named by the user's first
 * word, passes the last word as city, and then repeats the tool's text. Cards.weather returns one
 * widget from an annotated widget tool. board returns a spread of widget, chart and broken
 * outputs, so one configuration can show every drop reason reported through onDropped beside the
 * widgets kept.
 */
package com.altatix.aiagent.widget

import com.altatix.aiagent.Agent
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.ToolCall
import com.altatix.aiagent.message.ToolMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ModelStreamListener
import com.altatix.aiagent.output.TurnOutput
import com.altatix.aiagent.tool.AgentTool
import com.altatix.aiagent.tool.Tool
import com.altatix.aiagent.tool.ToolResult
import com.altatix.aiagent.tool.ToolStatus
import com.altatix.aiagent.turn.TurnRequest
import com.fasterxml.jackson.databind.node.TextNode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class WidgetsTest {
    /** Calls the tool the user's first word names, with the last word as its city; answers a tool result as is. */
    private class ToolModel : ModelClient {
        /**
         * "weather in Paris" calls weather with {"city":"Paris"}, and "board for Oslo" calls board
         * with Oslo. A tool result ends the turn with its text.
         */
        override suspend fun generate(request: ModelRequest, stream: ModelStreamListener?): ModelResponse {
            val last = request.messages.last()
            if (last is ToolMessage) return ModelResponse(AssistantMessage(text = last.text))
            val words = last.text.split(' ')
            return ModelResponse(AssistantMessage(toolCalls = listOf(ToolCall("call-1", words.first(), """{"city":"${words.last()}"}"""))))
        }
    }

    class Cards {
        @Tool(description = "Weather card for a city")
        @WidgetTool("weather")
        fun weather(city: String): ToolResult =
            ToolResult(ToolStatus.SUCCESS, "sunny in $city", outputs = listOf(Widgets.output(Widget("weather", "w-$city", title = city))))
    }

    /** Returns a card of every kind for a city, plus charts and a malformed widget. */
    private val board = AgentTool.builder("board")
        .description("Every card about a city")
        .parameters { addStringProperty("city") }
        .execute { ctx ->
            val city = ctx.arguments["city"].asText()
            // Every widget gets the city as its title, so the kept ones show Oslo.
            fun widget(type: String, id: String) = Widgets.output(Widget(type, id, title = city))
            // Chart g has a title, which the bridge turns into the tag widget "tag-g". Chart h has
            // none, so asText(null) gives null, the bridge returns null and h drops as
            // chart:not_bridged. Output i holds plain text rather than a widget and drops as
            // malformed.
            ToolResult(
                ToolStatus.SUCCESS, "board for $city",
                outputs = listOf(
                    widget("weather", "a"), widget("alert", "b"), widget("secret", "c"), widget("mystery", "d"),
                    widget("map", "e"), widget("ask", "f"),
                    TurnOutput("chart", "g", Widgets.mapper.valueToTree(mapOf("title" to "Rain in $city"))),
                    TurnOutput("chart", "h", Widgets.mapper.valueToTree(mapOf("rows" to 3))),
                    TurnOutput("widget", "i", TextNode("not a widget")),
                ),
            )
        }
        .build()

    private fun run(text: String, configure: Widgets.Config.() -> Unit) = runBlocking {
        Agent.builder("cards").model(ToolModel()).tools(Cards(), board).install(Widgets, configure).build().run(TurnRequest("c1", text))
    }

    @Test
    fun `a widget tool's widget is validated and versioned by its declared type`() {
        val result = run("weather in Paris") { types(WidgetType("weather", version = 2)) }
        assertTrue("sunny in Paris" in result.text)
        // decode gives null for a non-widget output, and !! turns that into a failure.
        val widget = Widgets.decode(result.outputs.single())!!
        assertEquals(listOf("weather", "w-Paris", "Paris", 2), listOf(widget.type, widget.id, widget.title, widget.version))
    }

    @Test
    fun `the policy drops unknown, server-only, unsupported, fieldless, unbridged and over-cap widgets and reports why`() {
        val dropped = mutableListOf<Pair<String?, String>>()
        val result = run("board for Oslo") {
            types(
                WidgetType("weather"), WidgetType("alert", priority = 5), WidgetType("secret", serverOnly = true),
                WidgetType("map"), WidgetType("ask", slot = WidgetSlot.QUESTION), WidgetType("tag", slot = WidgetSlot.CHIP),
            )
            // weather and alert both pass as cards, but only one fits. alert, with priority 5, is
            // kept, and weather drops as too_many_cards.
            maxCards = 1
            // map has a type but is left out of this set, so it drops as unsupported_by_client.
            // mystery has no type at all and drops as unknown_type.
            supported { setOf("weather", "alert", "ask", "tag") }
            bridge("chart") { output, _ -> output.data.path("title").asText(null)?.let { Widget("tag", "tag-${output.id}", title = it) } }
            onDropped { type, reason -> dropped += type to reason }
        }
        // Of board's nine outputs only alert and the bridged chart tag survive, in output order.
        val kept = result.outputs.mapNotNull { Widgets.decode(it) }.map { it.type to it.title }
        assertEquals(listOf("alert" to "Oslo", "tag" to "Rain in Oslo"), kept)
        assertEquals(
            setOf(
                "secret" to "server_only", null to "chart:not_bridged", null to "malformed", "weather" to "too_many_cards",
                "mystery" to "unknown_type", "map" to "unsupported_by_client", "ask" to "no_fields",
            ),
            dropped.toSet(),
        )
    }
}
