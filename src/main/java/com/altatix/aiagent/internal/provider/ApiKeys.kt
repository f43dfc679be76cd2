package com.altatix.aiagent.internal.provider

import com.altatix.aiagent.model.ModelOptions

/**
 * Resolves the API key for a provider: the key set in [ModelOptions.apiKey] wins, then the first of
 * [variables] that is set in the environment. Blank values are skipped.
 *
 * @throws IllegalStateException when no key can be found.
 */
internal fun apiKey(
    provider: String,
    options: ModelOptions,
    variables: List<String>,
    environment: (String) -> String? = System::getenv,
): String =
    options.apiKey?.takeIf { it.isNotBlank() }
        ?: variables.firstNotNullOfOrNull { environment(it)?.takeIf(String::isNotBlank) }
        ?: error(
            "No API key for $provider: set apiKey in the model block or the " +
                "${variables.joinToString(" or ")} environment variable",
        )
