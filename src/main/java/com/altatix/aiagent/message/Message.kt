/*
 * Sealed, so a when over its kinds can be exhaustive.
 */
package com.altatix.aiagent.message

/**
 * One message of a conversation: what the user, the assistant or a tool said, with its [text].
 */
sealed interface Message {
    val text: String
}
