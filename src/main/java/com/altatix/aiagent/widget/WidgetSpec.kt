package com.altatix.aiagent.widget

/**
 * Immutable snapshot of a [WidgetType]'s declaration.
 */
data class WidgetSpec(
    val type: String,
    val version: Int,
    val slot: WidgetSlot,
    val serverFilled: Boolean,
    val serverOnly: Boolean,
    val dataKeys: List<String>,
    val replyFields: List<String>,
    val defaultActions: List<String>,
    val description: String,
)
