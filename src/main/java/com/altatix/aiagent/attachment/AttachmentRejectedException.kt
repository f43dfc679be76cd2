package com.altatix.aiagent.attachment

/**
 * Attachment rejection.
 *
 * @property field optional name of the rejected input field.
 */
public class AttachmentRejectedException(
    message: String,
    public val field: String? = null,
) : IllegalArgumentException(message)
