package com.altatix.aiagent.widget

/**
 * A tappable affordance the client renders; [type] identifies the action.
 *
 * @property label text shown on the control.
 * @property type action identifier (e.g. "confirm", "retry").
 * @property payload key/value data belonging to the action.
 */
data class WidgetAction(
    val label: String,
    val type: String,
    val payload: Map<String, String> = emptyMap()
)
