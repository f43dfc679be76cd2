/*
 * Lists the distinct causes for which a turn request can be refused.
 */
package com.altatix.aiagent.turn

enum class RejectionReason {
    CONVERSATION_BUSY,
    ALREADY_RUNNING,
    REQUEST_ID_REUSED,
    NOT_ADMITTED,
    INJECTION_BLOCKED,
    INVALID_ATTACHMENT,
    INVALID_PARENT_ENTRY,
}
