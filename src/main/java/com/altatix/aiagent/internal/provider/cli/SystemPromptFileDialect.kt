package com.altatix.aiagent.internal.provider.cli

import com.altatix.aiagent.model.ReasoningEffort
import java.nio.file.Path

/**
 * Extension for a [CliDialect] whose CLI takes the system prompt as a **file** rather than a
 * command-line argument (e.g. Claude `--system-prompt-file`). Opt-in — a dialect without a
 * file-based prompt (e.g. [CodexDialect]) does not implement it and is used on the generic argument
 * path instead.
 */
internal interface SystemPromptFileDialect {
    /** [systemFile] is the temp file holding the system prompt to pass to the CLI. */
    fun command(
        systemFile: Path,
        model: String?,
        reasoningEffort: ReasoningEffort? = null,
    ): List<String>

    /** The final system prompt after provider-specific additions. Defaults to no additions. */
    fun systemPrompt(system: String): String = system
}
