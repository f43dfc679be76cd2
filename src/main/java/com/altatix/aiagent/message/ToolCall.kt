/*
 * Immutable record of one requested tool call: id, name and argument string.
 */
package com.altatix.aiagent.message

data class ToolCall(val id: String, val name: String, val arguments: String)
