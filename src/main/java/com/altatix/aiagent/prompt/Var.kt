package com.altatix.aiagent.prompt

/**
 * Names the prompt variable that the annotated parameter is bound to.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Var(val value: String)
