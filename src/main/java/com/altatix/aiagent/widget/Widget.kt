package com.altatix.aiagent.widget

/**
 * A generic UI block the model returns alongside (or instead of) a prose reply.
 *
 * A client maps the [type] to a view of its own.
 *
 * @property type widget kind key the client maps to a view.
 * @property id identifier of the widget.
 * @property title optional heading.
 * @property subtitle optional secondary line.
 * @property fields ordered label/value rows.
 * @property actions tappable affordances the client renders.
 * @property data widget-specific fields beyond the common ones above.
 * @property version schema version of this widget contract.
 */
data class Widget(
    val type: String,
    val id: String = "",
    val title: String? = null,
    val subtitle: String? = null,
    val fields: List<WidgetField> = emptyList(),
    val actions: List<WidgetAction> = emptyList(),
    val data: Map<String, Any?> = emptyMap(),
    val version: Int = 1
)
