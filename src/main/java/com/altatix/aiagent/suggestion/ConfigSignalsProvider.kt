package com.altatix.aiagent.suggestion

/**
 * Provides the current signals for a starter request.
 *
 * The library ships none.
 */
public class ConfigSignalsProvider {
    /**
     * Ignores the request; every call returns an empty list of signals.
     */
    public suspend operator fun invoke(request: StarterRequest): List<StarterSignal> = emptyList()
}
