package com.altatix.aiagent.prompt

/**
 * The prompt text for a function: [value] is inline text; [resource] names a resource to read it
 * from.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Prompt(val value: String = "", val resource: String = "")
