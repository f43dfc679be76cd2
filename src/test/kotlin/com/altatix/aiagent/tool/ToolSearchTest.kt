/*
 * Drives a shop agent holding eight READ tools through one turn, "Track my parcel and pay my
 * bill", with a model client that calls each offered tool the text fully names and otherwise calls
 * search_tools once. Model.offered keeps the tool names of each model call, and the search or
 * selection outcome arrives as a ToolsDiscovered or ToolsSelected event. One word-overlap score,
 * relevance, drives the model's picks, its answers to selection and decision prompts, and the test
 * decider. The last search test calls ToolSearch.byDecisions directly with fixed scores.
 */
package com.altatix.aiagent.tool

import com.altatix.aiagent.Agent
import com.altatix.aiagent.AgentBuilder
import com.altatix.aiagent.decision.Decider
import com.altatix.aiagent.decision.DecisionRequest
import com.altatix.aiagent.decision.DecisionResult
import com.altatix.aiagent.event.AgentEvent
import com.altatix.aiagent.internal.decision.DecisionFailure
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.ToolCall
import com.altatix.aiagent.message.ToolMessage
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ModelStreamListener
import com.altatix.aiagent.turn.AgentScope
import com.altatix.aiagent.turn.TurnContext
import com.altatix.aiagent.turn.TurnRequest
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class ToolSearchTest {
    /**
     * Every tool succeeds with "<name> done", so each outcome depends only on which tools are
     * offered and called.
     */
    private val tools =
        listOf(
            "track_parcel" to "Track a parcel shipment",
            "pay_bill" to "Pay an outstanding utility bill",
            "pay_invoice" to "Settle a supplier invoice",
            "send_email" to "Send an email message",
            "weather_forecast" to "Forecast the weather for a city",
            "convert_currency" to "Convert money between currencies",
            "book_flight" to "Book a flight ticket",
            "play_music" to "Play a song",
        ).map { (name, description) ->
            AgentTool.builder(name).description(description).effect(ToolEffect.READ)
                .execute { ToolResult.success("${it.toolName} done") }.build()
        }

    /** Share of a tool name's words found in [text]: pay_invoice is half relevant to "pay my bill". */
    private fun relevance(tool: String, text: String): Double {
        // Counts name words found anywhere in the lowercased text, as substrings. Against "Track
        // my parcel and pay my bill", track_parcel scores 2/2 = 1.0 and send_email 0/2 = 0.0. The
        // name itself is not lowercased.
        val words = tool.split('_')
        return words.count { text.lowercase().contains(it) }.toDouble() / words.size
    }

    /** Tool names a decision question is about (DecisionToolSearch names the tool in backticks). */
    private fun toolIn(question: String) = question.substringAfter('`').substringBefore('`')

    /**
     * The model: calls each offered tool the user's words name, else searches once with the user's
     * text, then reports what ran. Decision and selection prompts are answered from their text.
     */
    private inner class Model : ModelClient {
        // Holds one entry per model call that is not a tool_selection request, in call order, so
        // first() is the opening offer and last() the offer after search_tools ran.
        val offered = mutableListOf<Set<String>>()

        override suspend fun generate(request: ModelRequest, stream: ModelStreamListener?): ModelResponse {
            val user = request.messages.filterIsInstance<UserMessage>().last().text
            // Requests with purpose tool_selection are answered by select and never recorded in
            // offered.
            if (request.purpose == "tool_selection") return ModelResponse(AssistantMessage(select(request, user)))
            val names = request.tools.map { it.name }.toSet()
            offered += names
            // Names of tools already answered in this history, search_tools included, so no tool
            // is called twice.
            val ran = request.messages.filterIsInstance<ToolMessage>().map { it.toolName }
            // Only a full match counts. pay_bill scores 1.0 once unlocked and is called, while
            // pay_invoice scores 0.5 and never is. Ties go to the order of request.tools.
            val next = names.firstOrNull { it != "search_tools" && it !in ran && relevance(it, user) == 1.0 }
            // With nothing left to call and search_tools used or not offered, the reply lists what
            // ran minus search_tools, e.g. "ran [track_parcel, pay_bill]". The search query is the
            // user's whole text.
            val call =
                when {
                    // Ids come from the count of results so far: c0 for the first call, c1 after
                    // one result.
                    next != null -> ToolCall("c${ran.size}", next, "{}")
                    "search_tools" in names && "search_tools" !in ran ->
                        ToolCall("c${ran.size}", "search_tools", """{"query": "$user"}""")
                    else -> return ModelResponse(AssistantMessage("ran ${ran.filter { it != "search_tools" }}"))
                }
            return ModelResponse(AssistantMessage(toolCalls = listOf(call)))
        }

        // Prompts whose system text contains "Tools:" get a JSON list of the listed names scoring
        // 1.0. Any other prompt gets decision scores prefixed with prose, so the JSON has to be
        // found inside free text.
        private fun select(request: ModelRequest, user: String): String =
            if (request.system?.contains("Tools:") == true) {
                // ModelToolSelector lists "- name: description" lines.
                val listed = request.system!!.lines().filter { it.startsWith("- ") }.map { it.drop(2).substringBefore(':') }
                """{"tools": [${listed.filter { relevance(it, user) == 1.0 }.joinToString { "\"$it\"" }}]}"""
            } else {
                // ModelDecider: "Evidence: ... Statements: - qN: ...`tool`..."
                val evidence = user.substringAfter("Evidence:").substringBefore("Statements:")
                // Each "- q..." line yields its key, the text between "- " and the first colon,
                // scored by how fully the backticked tool name in it matches the Evidence section.
                val scores = user.lines().filter { it.startsWith("- q") }.map {
                    """{"key": "${it.drop(2).substringBefore(':')}", "score": ${relevance(toolIn(it), evidence)}}"""
                }
                """Here you go: {"scores": [${scores.joinToString()}]}"""
            }
    }

    /**
     * Treats every question key as a tool name and scores it against the request's evidence with
     * the same word overlap.
     */
    private val decider =
        object : Decider {
            override suspend fun decide(request: DecisionRequest) =
                DecisionResult(request.questions.associate { it.key to relevance(it.key, request.evidence) })
        }

    /**
     * Builds the shop agent with all eight tools and an event-collecting listener, applies
     * configure after that shared setup, and blocks on the one fixed turn.
     */
    private fun run(model: Model, events: MutableList<AgentEvent>, configure: AgentBuilder.() -> Unit) =
        runBlocking {
            Agent.builder("shop").model(model).tools(*tools.toTypedArray()).listener { events += it }
                .apply(configure).build()
                .run(TurnRequest("c1", "Track my parcel and pay my bill"))
        }

    @Test
    fun `toolSearch offers keep and always tools first and search_tools unlocks matches up to maxUnlocked`() {
        val always = setOf("send_email")
        val searches: Map<String, AgentBuilder.() -> Unit> =
            mapOf(
                "lexical" to { toolSearch(ToolSearch.lexical(), keep = 1, always = always, maxUnlocked = 1) },
                "routed" to { toolSearch(keep = 1, always = always, maxUnlocked = 1) },
                "byDecisions" to { toolSearch(decider, keep = 1, always = always, maxUnlocked = 1) },
            )
        // Lexical search, the default with no argument, and the test decider must all give the
        // same offers, reply and event. name labels each failing assertion.
        for ((name, configure) in searches) {
            val model = Model()
            val events = mutableListOf<AgentEvent>()
            val result = run(model, events, configure)
            // With keep = 1, the opening offer holds only the best direct match, track_parcel,
            // plus the always tool and search_tools.
            assertEquals(setOf("track_parcel", "send_email", "search_tools"), model.offered.first(), name)
            // pay_invoice also matches "pay", but maxUnlocked = 1 leaves room for the best match only.
            assertEquals(setOf("track_parcel", "send_email", "search_tools", "pay_bill"), model.offered.last(), name)
            // track_parcel runs on the first call, search_tools on the second and the unlocked
            // pay_bill on the third; the fourth call reports.
            assertEquals("ran [track_parcel, pay_bill]", result.text, name)
            // No fallback to word overlap: the search itself found the tool.
            assertEquals(null, events.filterIsInstance<AgentEvent.ToolsDiscovered>().single().failure, name)
        }
    }

    @Test
    fun `a failing decider falls back to word overlap and reports the failure`() {
        // Every decision ends in a TIMEOUT DecisionFailure, so the search has to fall back to word
        // overlap.
        val failing =
            object : Decider {
                override suspend fun decide(request: DecisionRequest): DecisionResult =
                    throw DecisionFailure(DecisionFailure.Kind.TIMEOUT, "slow")
            }
        val model = Model()
        val events = mutableListOf<AgentEvent>()
        val result = run(model, events) { toolSearch(failing, keep = 1, maxUnlocked = 1) }
        assertEquals("ran [track_parcel, pay_bill]", result.text)
        // The event names pay_bill alone because maxUnlocked = 1, and carries the decider's
        // TIMEOUT as ToolSearchFailure.TIMEOUT.
        val discovered = events.filterIsInstance<AgentEvent.ToolsDiscovered>().single()
        assertEquals(listOf("pay_bill"), discovered.found)
        assertEquals(ToolSearchFailure.TIMEOUT, discovered.failure)
    }

    @Test
    fun `byDecisions keeps the best scores at or above minScore, clamped, up to the limit`() = runBlocking {
        // At minScore 0.3 the passing tools rank pay_bill 1.4, send_email 0.9 and track_parcel
        // 0.5, pay_invoice's 0.2 fails, and only the first two come back. At minScore 1.0 only
        // pay_bill's 1.4 still passes.
        val scores = mapOf("track_parcel" to 0.5, "pay_bill" to 1.4, "pay_invoice" to 0.2, "send_email" to 0.9)
        val fixed =
            object : Decider {
                override suspend fun decide(request: DecisionRequest) =
                    DecisionResult(request.questions.mapNotNull { q -> scores[q.key]?.let { q.key to it } }.toMap())
            }
        val turn = TurnContext("shop", "c1", "t1", AgentScope.ANONYMOUS, "anything")
        // The last argument fails if called, so byDecisions must rank without a model. The two
        // names in the first result match the 2 given here.
        val context = ToolSearchContext(null, turn, tools.map { it.spec }, 2) { _, _ -> error("no model") }
        assertEquals(listOf("pay_bill", "send_email"), ToolSearch.byDecisions(fixed, minScore = 0.3).search(context))
        assertEquals(listOf("pay_bill"), ToolSearch.byDecisions(fixed, minScore = 1.0).search(context))
    }

    @Test
    fun `toolSelector byModel offers only the model's picks up to maxTools plus always`() {
        val model = Model()
        val events = mutableListOf<AgentEvent>()
        // The model picks track_parcel and pay_bill, both scoring 1.0. maxTools = 1 keeps
        // track_parcel, always adds send_email, and no search_tools is offered.
        run(model, events) { toolSelector(ToolSelector.byModel(maxTools = 1, always = setOf("send_email"))) }
        assertEquals(setOf("track_parcel", "send_email"), model.offered.first())
        assertEquals(listOf("track_parcel", "send_email"), events.filterIsInstance<AgentEvent.ToolsSelected>().single().selected)
    }
}
