package com.altatix.aiagent.internal.tool

import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelPurpose
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ToolChoice
import com.altatix.aiagent.tool.ToolSelectionContext
import com.altatix.aiagent.tool.ToolSelector
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Asks a model which tools the turn plausibly needs. Tools named in [always] are added to every
 * selection without being offered to the model.
 *
 * Returns null when there are too few candidates to narrow, or when the model's answer cannot be
 * parsed. The JSON object is cut out of the reply between the first '{' and the last '}'.
 */
public class ModelToolSelector(
    private val model: String?,
    private val maxTools: Int,
    private val always: Set<String>,
    private val minCandidates: Int,
    private val guidance: String?,
) : ToolSelector {
    init {
        require(maxTools >= 1) { "maxTools must be at least 1" }
    }

    override suspend fun select(context: ToolSelectionContext): Set<String>? {
        val candidates = context.candidates
        val optional = candidates.filter { it.name !in always }
        // Null means no narrowing: too few candidates, or the optional tools already fit within
        // maxTools.
        if (candidates.size < minCandidates || optional.size <= maxTools) return null

        val client = context.model(ModelPurpose.TOOL_SELECTION, model)
        val response =
            client.generate(
                ModelRequest(
                    system = system(optional.map { it.name to it.description }),
                    messages = listOf(UserMessage(context.turn.userText)),
                    toolChoice = ToolChoice.NONE,
                    purpose = ModelPurpose.TOOL_SELECTION,
                ),
            )
        val chosen = parse(response.message.text) ?: return null
        val valid = optional.map { it.name }.toSet()
        // Names outside the optional candidates are dropped, and duplicates are removed before the
        // cap so they take no slots. [always] is added after the cap, so the result can exceed
        // maxTools: with maxTools 2, always {a} and reply [x, x, y, z], the result is {x, y, a}.
        return chosen.filter { it in valid }.distinct().take(maxTools).toSet() + always
    }

    private fun system(tools: List<Pair<String, String>>): String =
        buildString {
            appendLine("You choose which tools an assistant may need to answer the user's next message.")
            guidance?.let { appendLine(it.trim()) }
            appendLine("Pick at most $maxTools tools from the list, most useful first. Pick none when no tool is needed.")
            appendLine("""Answer with JSON only, in this shape: {"tools": ["tool_name"]}""")
            appendLine()
            appendLine("Tools:")
            for ((name, description) in tools) {
                // Only the first line of each description, capped at 200 characters.
                val first = description.lineSequence().firstOrNull().orEmpty()
                appendLine("- $name: ${first.take(200)}")
            }
        }

    private fun parse(text: String): List<String>? {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        if (start < 0 || end <= start) return null
        // Cutting from the first '{' to the last '}' lets prose around the JSON pass. Malformed
        // JSON gives null instead of throwing.
        val node = runCatching { MAPPER.readTree(text.substring(start, end + 1)) }.getOrNull() ?: return null
        val names = node.get("tools")?.takeIf { it.isArray } ?: return null
        return names.filter { it.isTextual }.map { it.asText().trim() }
    }

    private companion object {
        val MAPPER = ObjectMapper()
    }
}
