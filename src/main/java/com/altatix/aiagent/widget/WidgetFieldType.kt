/*
 * Lists the five input kinds a widget field can have.
 */
package com.altatix.aiagent.widget

enum class WidgetFieldType { TEXT, NUMBER, SINGLE_CHOICE, MULTI_CHOICE, DATE }
