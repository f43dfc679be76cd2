package com.altatix.aiagent.internal.provider.cli

import kotlin.math.min

/**
 * Streams text deltas yet suppresses everything between [open] and [close] tags (inclusive) — the
 * tool-call protocol block the model emits as plain text — without leaking the tags or their body.
 * Tags may straddle chunk boundaries, so a safe-prefix is held back and flushed by [finish].
 */
internal class ToolBlockFilter(private val open: String = "<tool_calls>", private val close: String = "</tool_calls>") {
    private val pending = StringBuilder()
    private var inside = false

    // Returns the visible part of [delta]; text that might be the start of the next tag is held back
    // until a later chunk disambiguates it.
    fun accept(delta: String): String {
        pending.append(delta)
        val out = StringBuilder()
        // Loops so that several open/close pairs in one chunk are all handled.
        while (true) {
            val tag = if (inside) close else open
            val at = pending.indexOf(tag)
            if (at < 0) break
            if (!inside) out.append(pending, 0, at) // emit visible text before the open tag
            pending.delete(0, at + tag.length)
            inside = !inside
        }
        // hold back a trailing prefix of the pending tag in case it straddles the next chunk
        val tag = if (inside) close else open
        // Holds back the longest tag prefix that ends pending, at most tag.length - 1 because a
        // whole tag was consumed above. E.g. pending "ab<tool" keeps 5 chars.
        val keep = (min(tag.length - 1, pending.length) downTo 1)
            .firstOrNull { pending.endsWith(tag.substring(0, it)) } ?: 0
        if (!inside) out.append(pending, 0, pending.length - keep)
        pending.delete(0, pending.length - keep)
        return out.toString()
    }

    /** Flush held-back text at end of stream; nothing is returned while still inside a block. */
    fun finish(): String {
        // Text held inside an unclosed block is discarded.
        val rest = if (inside) "" else pending.toString()
        pending.setLength(0)
        return rest
    }
}
