/*
 * Runs a wrapped suspend block as an extension inside a coroutine scope.
 */
package com.altatix.aiagent.telemetry

import kotlinx.coroutines.CoroutineScope

private class GuardedBlock(
    private val block: suspend () -> Unit,
) {
    suspend fun CoroutineScope.run() {
        block()
    }
}
