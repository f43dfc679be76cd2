package com.altatix.aiagent.model.cli

/**
 * Interprets a CLI's stdout, one line at a time, accumulating state. Each content line may be
 * emitted as streamed text; a dialect may buffer lines and emit the reply itself via [reply] instead
 * (e.g. a CLI whose stdout interleaves decorative lines through its reply — see [CliDialect.codex]).
 */
interface CliReader {
    /** The streamed text to emit for this line, or null if it is control/metadata (or buffered for [reply]). */
    fun line(line: String): String?

    /**
     * The complete reply, if this reader buffers its output for a single emit rather than streaming it
     * line-by-line — null leaves streaming to [line]. The CLI client emits it, if present,
     * before it returns the response. (It is emitted once the process has finished, so genuine
     * token-by-token output is the province of the SDK-backed clients.)
     */
    fun reply(): String?
}
