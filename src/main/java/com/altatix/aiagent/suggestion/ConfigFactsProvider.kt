package com.altatix.aiagent.suggestion

/**
 * Provides the facts for a starter request. Empty by default.
 */
public class ConfigFactsProvider {
    /**
     * Ignores the request; every call returns an empty list of facts.
     */
    public suspend operator fun invoke(request: StarterRequest): List<String> = emptyList()
}
