package com.altatix.aiagent

/** DSL marker for aiagent builders. */
@DslMarker
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class AgentDsl
