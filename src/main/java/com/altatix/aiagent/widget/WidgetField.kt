package com.altatix.aiagent.widget

/** One input field of a widget. */
data class WidgetField(
    val id: String,
    val label: String,
    val type: WidgetFieldType,
    val required: Boolean = true,
    val placeholder: String? = null,
    val unit: String? = null,
    val options: List<WidgetOption> = emptyList(),
)
