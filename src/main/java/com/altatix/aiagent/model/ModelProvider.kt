/*
 * Builds a named ModelClient for a model string from ModelOptions.
 */
package com.altatix.aiagent.model

public interface ModelProvider {
    public val name: String

    public fun create(
        model: String,
        options: ModelOptions,
    ): ModelClient
}
