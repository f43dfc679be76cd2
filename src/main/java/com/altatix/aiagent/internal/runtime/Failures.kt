package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.attachment.AttachmentRejectedException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.TimeoutCancellationException

/**
 * Failure rendering + logging helpers.
 *
 * Failures are logged here for server operators, while callers get only a fixed
 * sentence via [userMessage] / [toolMessage].
 */
internal object Failures {
    /**
     * The platform System.Logger is used, so where this output goes depends on the JVM's logger
     * setup.
     */
    private val logger = System.getLogger("com.altatix.aiagent")

    /** The fixed, user-safe sentence surfaced for a failure of [error] kind. */
    fun userMessage(error: Throwable): String = when (error) {
        is AttachmentRejectedException ->
            error.message ?: "An attachment was refused."

        is TimeoutCancellationException, is TimeoutException -> "The request timed out."

        is CancellationException -> "The request was cancelled."

        else -> "The request failed because of an internal error."
    }

    /** A neutral message for a tool that threw internally. */
    fun toolMessage(error: Throwable): String = "The tool failed with an internal error (${error.javaClass.simpleName})."

    /** Log [error] for server operators, never shown to the user. */
    fun log(what: String, error: Throwable) {
        // The throwable is passed in so its stack trace reaches the log. Only the fixed sentences
        // reach callers.
        logger.log(System.Logger.Level.WARNING, what, error)
    }

    /** True for a VM-level failure other than a stack overflow. */
    fun isFatal(error: Throwable): Boolean = error is VirtualMachineError && error !is StackOverflowError
}
