package com.altatix.aiagent.telemetry

import kotlin.coroutines.Continuation

// Hands the outcome of a suspended SinkWorker.export back to its caller.
private class ExportContinuation(
    private val completion: Continuation<Unit>,
) : Continuation<Unit> {
    /**
     * Takes the caller's context, so resumption follows the caller's dispatcher and cancellation.
     */
    override val context = completion.context
    override fun resumeWith(result: Result<Unit>) = completion.resumeWith(result)
}
