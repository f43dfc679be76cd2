/*
 * Configures an SDK with one model endpoint and one agent whose only tool is [Weather], then sends
 * three user messages under the conversation id "demo", so all three belong to one conversation.
 * The first two turns return a finished result whose text is printed. The third is streamed, and
 * only its text deltas and its completion event are printed.
 */
package com.altatix.aiagent.example

import com.altatix.aiagent.agentSdk
import com.altatix.aiagent.tool.Param
import com.altatix.aiagent.tool.Tool
import com.altatix.aiagent.tool.ToolEffect
import com.altatix.aiagent.turn.TurnRequest
import com.altatix.aiagent.event.AgentEvent
import kotlinx.coroutines.runBlocking

/** A tool the model may call: the weather of a city, made up from its name. */
class Weather {
    /**
     * The reply depends only on the name's length: "Lisbon" has 6 letters, 6 % 15 is 6, so it
     * reports 16 degrees; a 15-letter name wraps back to 10.
     */
    @Tool(description = "Tells the weather in a city", effect = ToolEffect.READ)
    fun weather(@Param("the city") city: String): String = "$city: ${10 + city.length % 15} degrees and clear"
}

/** Builds an SDK on an OpenAI-compatible endpoint (args[0]), runs two turns on one conversation and streams a third. */
fun main(args: Array<String>) = runBlocking {
    // Without an argument, error() throws IllegalStateException and the program stops before
    // anything is built.
    val baseUrl = args.firstOrNull() ?: error("Pass the model endpoint's base URL")
    val sdk = agentSdk {
        model("openai:gpt-4o-mini") {
            this.baseUrl = baseUrl
            apiKey = System.getenv("OPENAI_API_KEY") ?: "example-key"
        }
    }
    sdk.agent("assistant") {
        instructions("You are a helpful assistant.")
        tools(Weather())
    }

    println(sdk.run("assistant", TurnRequest("demo", "Hello, I am planning a trip")).text)
    println(sdk.run("assistant", TurnRequest("demo", "Call weather for Lisbon please")).text)
    sdk.stream("assistant", TurnRequest("demo", "Thanks, that is all")).collect { event ->
        when (event) {
            is AgentEvent.TextDelta -> print(event.delta)
            is AgentEvent.TurnCompleted -> println("\n[turn ${event.turnId} completed]")
            else -> {}
        }
    }
}
