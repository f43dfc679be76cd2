/*
 * Interface for requesting an AttachmentUpload within an AgentScope.
 */
package com.altatix.aiagent.attachment

import com.altatix.aiagent.turn.AgentScope

interface AttachmentUploads {
    /**
     * Returns a nullable AttachmentUpload; fileName may also be null.
     */
    suspend fun createUpload(
        scope: AgentScope,
        fileName: String?,
        mimeType: String,
        size: Long,
    ): AttachmentUpload?
}
