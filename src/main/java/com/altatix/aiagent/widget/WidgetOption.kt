package com.altatix.aiagent.widget

/**
 * A selectable option.
 *
 * - [value] is the value the option stands for.
 * - [label] is the text the user sees.
 * - [subtitle] is an optional extra line for the option.
 */
data class WidgetOption(
    val id: String,
    val label: String,
    val value: String,
    val subtitle: String? = null,
    val disabled: Boolean = false,
    val badge: String? = null,
)
