package com.altatix.aiagent.internal.provider.cli

import com.altatix.aiagent.model.ReasoningEffort
import com.altatix.aiagent.model.cli.CliDialect
import com.altatix.aiagent.model.cli.CliReader
import com.fasterxml.jackson.databind.ObjectMapper
import java.nio.file.Path

/**
 * [CliDialect] for OpenAI's `codex exec`, run with `--json` for machine-readable output.
 */
public class CodexDialect(
    private val executable: String = "codex",
    private val workDir: Path = Path.of(System.getProperty("java.io.tmpdir")),
) : CliDialect {
    /**
     * Without an effort, no model_reasoning_effort override is passed.
     */
    override fun command(
        system: String,
        model: String?,
    ): List<String> = command(system, model, null)

    override fun command(
        system: String,
        model: String?,
        reasoningEffort: ReasoningEffort?,
    ): List<String> =
        buildList {
            addAll(
                listOf(
                    executable,
                    "exec", "--json", "--sandbox", "read-only", "--skip-git-repo-check", "--ephemeral", "--color", "never",
                    "-C", workDir.toString(),
                ),
            )
            // Don't read the user's own ~/.codex/config.toml or rules.
            addAll(listOf("--ignore-user-config", "--ignore-rules"))
            // Keep this as a pure reasoning call: no shell/tools, image, connector, or web-search side effects.
            DISABLED_FEATURES.forEach { addAll(listOf("--disable", it)) }
            // "default" means the provider's policy default — omit -m to use it.
            if (!model.isNullOrBlank() && model != CliDialect.DEFAULT_MODEL) addAll(listOf("-m", model))
            // The effort is quoted as a TOML string, e.g. MAX gives
            // model_reasoning_effort="xhigh".
            reasoningEffort?.let { addAll(listOf("-c", "model_reasoning_effort=\"${effort(it)}\"")) }
            addAll(listOf("-c", "web_search=\"disabled\""))
        }

    /**
     * A blank system prompt is dropped so the prompt isn't preceded by empty lines.
     */
    override fun stdin(
        system: String,
        prompt: String,
    ): String = if (system.isBlank()) prompt else "$system\n\n$prompt"

    /** Reads --json output: harvests each `item.completed`/`agent_message` and synthesizes the final reply. */
    override fun reader(): CliReader =
        object : CliReader {
            private val mapper = ObjectMapper()
            // Each reader() call gets its own list, so messages from one run never mix into
            // another.
            private val messages = ArrayList<String>()

            override fun line(line: String): String? {
                // Lines that aren't JSON are skipped. line always returns null, so nothing streams
                // and the text only comes from reply.
                val evt = runCatching { mapper.readTree(line) }.getOrNull() ?: return null
                val item = evt.path("item")
                if (evt.path("type").asText() == "item.completed" && item.path("type").asText() == "agent_message") {
                    // A message whose text is missing or null is skipped.
                    item.path("text").asText(null)?.let(messages::add)
                }
                return null
            }

            // Null when no agent_message arrived. Several messages are joined by a blank line.
            override fun reply(): String? = messages.takeIf(List<String>::isNotEmpty)?.joinToString("\n\n")
        }

    public companion object {
        /** codex features that can drive execution/networking; add a new dangerous one here too. */
        public val DISABLED_FEATURES: List<String> =
            listOf(
                "shell_tool",
                "unified_exec",
                "view_image",
                "apps",
                "plugins",
                "image_generation",
                "browser_use",
                "computer_use",
                "hooks",
            )

        /** [ReasoningEffort] → codex `model_reasoning_effort`. */
        public fun effort(effort: ReasoningEffort): String =
            when (effort) {
                ReasoningEffort.NONE -> "none"
                ReasoningEffort.LOW -> "low"
                ReasoningEffort.MEDIUM -> "medium"
                ReasoningEffort.HIGH -> "high"
                ReasoningEffort.MAX -> "xhigh"
            }
    }
}
