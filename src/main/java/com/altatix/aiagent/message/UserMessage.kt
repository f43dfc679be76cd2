/*
 * User message text with optional attachments, documents and descriptions; Jackson omits the
 * descriptions when the list is empty.
 */
package com.altatix.aiagent.message

import com.fasterxml.jackson.annotation.JsonInclude

data class UserMessage(
    override val text: String,
    val attachments: List<Attachment> = emptyList(),
    val documents: List<DocumentText> = emptyList(),
    @get:JsonInclude(JsonInclude.Include.NON_EMPTY)
    val descriptions: List<AttachmentDescription> = emptyList(),
) : Message
