package com.altatix.aiagent.tool

import com.altatix.aiagent.message.ToolMessage

/**
 * Converts each [ToolMessage] into the text sent in model history. [currentTurn] tells whether the
 * message belongs to the turn being processed.
 */
fun interface ToolResultHistoryPolicy {

    fun project(message: ToolMessage, currentTurn: Boolean): String

    companion object {
        val KEEP_ALL = ToolResultHistoryPolicy { message, _ -> message.text }
        /**
         * Results from the current turn, or at most maxOldChars long, pass unchanged. Otherwise
         * the first maxOldChars are kept: 2500 chars with the default 2000 report "500 characters
         * omitted".
         */
        fun clipOld(maxOldChars: Int = 2000): ToolResultHistoryPolicy = ToolResultHistoryPolicy { message, currentTurn ->
            if (currentTurn || message.text.length <= maxOldChars) {
                message.text
            } else {
                // Keep a trailing "<<<END_" delimiter line after the truncation notice.
                val delimiter = message.text.substringAfterLast('\n', "").takeIf { it.startsWith("<<<END_") }
                message.text.take(maxOldChars) +
                    "\n[older result truncated: ${message.text.length - maxOldChars} characters omitted; call the tool again for current state]" +
                    if (delimiter == null) "" else "\n$delimiter"
            }
        }
    }
}
