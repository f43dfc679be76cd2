package com.altatix.aiagent.internal.provider.cli

import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelOptions
import com.altatix.aiagent.model.ModelProvider
import com.altatix.aiagent.model.cli.CliDialect
import java.time.Duration

/**
 * Spawns the locally installed `codex` OpenAI Codex CLI for inference. `baseUrl` is reinterpreted
 * as the executable path.
 */
internal class CodexCliModelProvider : ModelProvider {
    override val name: String = "codex-cli"

    override fun create(model: String, options: ModelOptions): ModelClient {
        // baseUrl is reused as the executable path; without it the bare name "codex" is run.
        val dialect: CliDialect = CodexDialect(options.baseUrl ?: "codex")
        // Defaults to five minutes when no timeout is configured.
        val timeout = options.timeout ?: Duration.ofMinutes(5)
        return CliModelClient(dialect, model, timeout, reasoningEffort = options.reasoningEffort)
    }
}
