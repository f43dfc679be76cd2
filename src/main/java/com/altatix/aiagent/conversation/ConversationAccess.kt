/*
 * Grants rights per access kind: OWNER reads and writes, NEW only writes, FOREIGN neither.
 */
package com.altatix.aiagent.conversation

enum class ConversationAccess {
    OWNER,
    NEW,
    FOREIGN,
    ;

    val canRead: Boolean
        get() = this == OWNER

    val canWrite: Boolean
        get() = this == OWNER || this == NEW
}
