package com.altatix.aiagent.model.cli

import com.altatix.aiagent.internal.model.ReasoningLog
import com.altatix.aiagent.internal.provider.cli.ClaudeCodeDialect
import com.altatix.aiagent.internal.provider.cli.CliModelClient
import com.altatix.aiagent.internal.provider.cli.CodexDialect
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ReasoningEffort
import java.nio.file.Path
import java.time.Duration

/**
 * How a particular CLI agent is driven over stdin/stdout. A [CliDialect] builds the command (and
 * any stdin input), and yields a per-process [CliReader] that interprets the CLI's output.
 *
 * Built-in: [CliDialect.claudeCode], [CliDialect.codex]; [CliDialect.client] wraps one as a ModelClient.
 */
interface CliDialect {
    /** The command (argv) to launch the CLI, given its system prompt and the model to use. */
    fun command(system: String, model: String?): List<String>

    /**
     * The command with an optional [reasoningEffort] applied as the dialect's native flag. The default
     * ignores the effort (it logs an ignored `[agent:llm]` WARN rather than dropping the knob
     * silently); [claudeCode] overrides to append `--effort`, and [codex] to append
     * `-c model_reasoning_effort`.
     */
    fun command(system: String, model: String?, reasoningEffort: ReasoningEffort?): List<String> {
        // A null effort means the CLI's own default, so nothing is logged. Only an effort that was
        // requested and then dropped gets the warning.
        if (reasoningEffort != null) {
            // The runtime class name is used, so the warning names the concrete dialect rather
            // than this interface.
            ReasoningLog.ignored(reasoningEffort, model, "${this::class.java.simpleName} does not pass a reasoning effort to its CLI")
        }
        // This delegates to the two-argument overload, so the effort never reaches the argv unless
        // a dialect overrides this method.
        return command(system, model)
    }

    /** Text written to the process's stdin (e.g. the prompt). Must be fully flushed by the client. */
    fun stdin(system: String, prompt: String): String

    /** A fresh per-process reader — it carries the state (e.g. accumulated deltas) for one turn. */
    fun reader(): CliReader

    /**
     * Both factories below default the working directory to java.io.tmpdir. The client's per-turn
     * timeout defaults to five minutes.
     */
    companion object {
        /** The model id meaning "use the CLI's own default model" — no model flag is passed. */
        const val DEFAULT_MODEL = "default"

        /** Dialect for the `claude` CLI in non-interactive stream-json mode. */
        fun claudeCode(executable: String = "claude"): CliDialect = ClaudeCodeDialect(executable)

        /** Dialect for the `codex` CLI (`codex exec --json`). [workDir] should be a sandbox — see [CodexDialect]. */
        fun codex(executable: String = "codex", workDir: Path = Path.of(System.getProperty("java.io.tmpdir"))): CliDialect = CodexDialect(executable, workDir)

        /**
         * Wraps [dialect] as a [ModelClient] that invokes the CLI per turn.
         *
         * @param modelId a real model id, or [DEFAULT_MODEL] to pass no `--model` and use the CLI's default.
         * @param reasoningEffort the `Reasoning` knob as the CLI's native flag — `codex --config
         *   model_reasoning_effort=<effort>` (each CLI names/maps it itself); null = the CLI's own default.
         */
        fun client(dialect: CliDialect, modelId: String = DEFAULT_MODEL, timeout: Duration = Duration.ofMinutes(5), workDir: Path = Path.of(System.getProperty("java.io.tmpdir")), reasoningEffort: ReasoningEffort? = null): ModelClient = CliModelClient(dialect, modelId, timeout, workDir, reasoningEffort)
    }
}
