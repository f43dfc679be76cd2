/*
 * Decides from a thrown error whether a model call should switch to a fallback client.
 */
package com.altatix.aiagent.model

import dev.langchain4j.exception.HttpException
import dev.langchain4j.exception.ModelNotFoundException

public fun interface FallbackPolicy {
    public fun shouldFallback(error: Throwable): Boolean

    public companion object {
        /**
         * Checks the error plus at most seven causes, matching a missing model or an HTTP 404 or
         * 503.
         */
        public val UNAVAILABLE: FallbackPolicy = FallbackPolicy { error ->
            generateSequence(error) { it.cause }.take(8).any { cause ->
                cause is ModelNotFoundException ||
                    (cause is HttpException && cause.statusCode() in setOf(404, 503))
            }
        }
    }
}
