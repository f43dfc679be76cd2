package com.altatix.aiagent.guard

/**
 * One piece of untrusted text, tagged with where it came from.
 *
 * @param text the raw untrusted text.
 * @param origin the [ContentOrigin] of the text.
 * @param source an identifier of where the text came from.
 */
data class UntrustedContent(
    val text: String,
    val origin: ContentOrigin,
    val source: String,
)
