package com.altatix.aiagent.widget

/**
 * Maps a function to the widget type named by [type].
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class WidgetTool(val type: String)
