package com.altatix.aiagent.conversation

import java.time.Instant

/**
 * One user message within a conversation thread.
 *
 * @property entryId Entry id within the thread.
 * @property text Text entered by the user.
 * @property attachments Attachment metadata, or empty.
 * @property createdAt When this user message entry was added to the thread.
 */
data class ThreadUserMessage(
    val entryId: String,
    val text: String,
    val attachments: List<ThreadAttachment> = emptyList(),
    val createdAt: Instant,
)
