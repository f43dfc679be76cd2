package com.altatix.aiagent.suggestion

/**
 * Builds fallback starters from a request and its signals.
 *
 * The library ships none.
 */
public class ConfigFallbackDrafter {
    /**
     * Ignores both arguments and always returns an empty list of drafts.
     */
    public suspend operator fun invoke(request: StarterRequest, signals: List<StarterSignal>): List<StarterDraft> = emptyList()
}
