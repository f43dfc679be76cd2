/*
 * Translates a system prompt, model and reasoning effort into a command line for the claude
 * executable, and parses the streamed JSON it prints. All three public command overloads feed one
 * private builder and differ only in whether the system prompt is passed inline or as a file path.
 * The user prompt goes through stdin. Each call to reader() returns a new stateful reader that
 * collects text deltas and records the final result event. Its reply() prefers the result event's
 * text over the collected deltas.
 */
package com.altatix.aiagent.internal.provider.cli

import com.altatix.aiagent.model.ReasoningEffort
import com.altatix.aiagent.model.cli.CliDialect
import com.altatix.aiagent.model.cli.CliReader
import com.fasterxml.jackson.databind.ObjectMapper
import java.nio.file.Path

/**
 * Claude Code (`claude -p`) dialect: `--system-prompt`, `--model`, `--effort`, and a streamed
 * `--output-format stream-json --include-partial-messages` response (`event` deltas + a final
 * `result`).
 */
internal class ClaudeCodeDialect(private val executable: String = "claude") :
    CliDialect,
    SystemPromptFileDialect {
    /**
     * Delegates with a null effort, so no --effort flag is emitted.
     */
    override fun command(system: String, model: String?): List<String> = command(system, model, null)

    override fun command(system: String, model: String?, reasoningEffort: ReasoningEffort?): List<String> =
        command(listOf("--system-prompt", systemPrompt(system)), model, reasoningEffort)

    override fun command(systemFile: Path, model: String?, reasoningEffort: ReasoningEffort?): List<String> =
        command(listOf("--system-prompt-file", systemFile.toString()), model, reasoningEffort)

    /**
     * A blank or whitespace-only system prompt falls back to a generic assistant prompt rather
     * than passing an empty argument.
     */
    override fun systemPrompt(system: String): String =
        system.ifBlank { "You are a helpful assistant." }

    private fun command(
        systemArguments: List<String>,
        model: String?,
        reasoningEffort: ReasoningEffort?,
    ): List<String> =
        buildList {
            add(executable)
            // These fixed flags request streamed JSON events that include partial message deltas,
            // which is the format the reader below parses.
            addAll(listOf("-p", "--output-format", "stream-json", "--verbose", "--include-partial-messages"))
            // Pure text-gen: strip Claude Code's coding tools, session persistence, and context injection.
            addAll(listOf("--tools", "", "--no-session-persistence", "--setting-sources", "", "--strict-mcp-config", "--disable-slash-commands"))
            addAll(systemArguments)
            // A null, blank or CliDialect.DEFAULT_MODEL model adds no flag and leaves the choice
            // to the CLI; "opus" adds "--model", "opus".
            if (!model.isNullOrBlank() && model != CliDialect.DEFAULT_MODEL) { addAll(listOf("--model", model)) }
            // For example, ReasoningEffort.NONE becomes "--effort", "low".
            reasoningEffort?.let { addAll(listOf("--effort", effort(it))) }
        }

    /**
     * The system prompt is ignored here because it already travels in the command arguments.
     */
    override fun stdin(system: String, prompt: String): String = prompt

    override fun reader(): CliReader =
        object : CliReader {
            private val mapper = ObjectMapper()
            // These fields hold state for a single run, so a reader should not be reused across
            // runs.
            private val streamed = StringBuilder()
            private var result: String? = null

            override fun line(line: String): String? {
                // Lines that are not valid JSON, such as stray log output, are skipped without
                // error.
                val node = runCatching { mapper.readTree(line) }.getOrNull() ?: return null
                when (node.path("type").asText()) {
                    "result" -> {
                        // An error result aborts the run with an IllegalStateException that
                        // carries the CLI's message.
                        if (node.path("is_error").asBoolean(false)) error("claude reported an error: ${node.path("result").asText()}")
                        result = node.path("result").asText(null)
                        return null
                    }
                    else -> {
                        val event = node.path("event")
                        // Only text deltas of content blocks yield output; every other event
                        // returns null.
                        if (event.path("type").asText() == "content_block_delta" &&
                            event.path("delta").path("type").asText() == "text_delta"
                        ) {
                            val text = event.path("delta").path("text").asText(null)
                            if (text != null) streamed.append(text)
                            return text
                        }
                    }
                }
                return null
            }

            // For example, a result of "Hi" gives "Hi". If the result is blank or absent and the
            // deltas were "Hel" and "lo", it gives "Hello". If neither arrived, it gives null.
            override fun reply(): String? = result?.takeIf { it.isNotBlank() } ?: streamed.toString().ifEmpty { null }
        }

    companion object {
        fun effort(effort: ReasoningEffort): String =
            when (effort) {
                // NONE has no separate level and shares "low" with LOW; the remaining levels map
                // by name.
                ReasoningEffort.NONE, ReasoningEffort.LOW -> "low"
                ReasoningEffort.MEDIUM -> "medium"
                ReasoningEffort.HIGH -> "high"
                ReasoningEffort.MAX -> "max"
            }
    }
}
