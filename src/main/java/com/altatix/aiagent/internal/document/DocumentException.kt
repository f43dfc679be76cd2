package com.altatix.aiagent.internal.document

/**
 * A document that could not be read. The message completes a sentence that starts with the
 * document's label, e.g. "is password-protected", and the intake shows it to the user.
 */
internal class DocumentException(message: String, cause: Throwable? = null) : Exception(message, cause)
