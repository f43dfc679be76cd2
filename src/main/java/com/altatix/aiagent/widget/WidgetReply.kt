package com.altatix.aiagent.widget

/** A user's reply to a widget. */
data class WidgetReply(
  val widgetId: String,
  val type: String? = null,
  val fields: Map<String, String> = emptyMap(),
)
