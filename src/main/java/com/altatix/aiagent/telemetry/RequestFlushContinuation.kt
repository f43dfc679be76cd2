package com.altatix.aiagent.telemetry

import kotlin.coroutines.Continuation

// Hands the outcome of a suspended SinkWorker.requestFlush back to its caller.
private class RequestFlushContinuation(
    private val completion: Continuation<Unit>,
) : Continuation<Unit> {
    override val context = completion.context
    /**
     * Passes success or failure through unchanged, so the caller sees exactly the flush outcome.
     */
    override fun resumeWith(result: Result<Unit>) {
        completion.resumeWith(result)
    }
}
