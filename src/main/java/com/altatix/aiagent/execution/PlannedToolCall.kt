package com.altatix.aiagent.execution

import com.altatix.aiagent.tool.DuplicatePolicy

/**
 * What a Tool Call step needs to know about one model-requested tool call: the [callId]
 * binds the call to its tool result, and the remaining fields carry the tool's execution
 * policy. [argumentsDigest] is the digest of the call's arguments; [toolName] +
 * [argumentsDigest] form the duplicate-detection identity. Raw argument text is not kept here.
 */
data class PlannedToolCall(
    val callId: String,
    val toolName: String,
    val argumentsDigest: String,
    val parallelSafe: Boolean,
    val consequential: Boolean,
    val duplicatePolicy: DuplicatePolicy,
)
