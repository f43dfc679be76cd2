package com.altatix.aiagent.prompt

import java.time.Instant

/**
 * A labelled piece of context for the prompt, with its [source], [authority] and trust.
 * [asOf] optionally records how fresh the content is; [withholdFlagged] marks that flagged content
 * should be withheld rather than shown.
 */
data class ContextBlock(
    val label: String,
    val content: String,
    val source: String = "application",
    val authority: Authority = Authority.REFERENCE,
    val trusted: Boolean = false,
    val asOf: Instant? = null,
    val withholdFlagged: Boolean = false,
)
