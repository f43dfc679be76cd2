/*
 * Runtime-visible description and optional name for a tool function's parameter.
 */
package com.altatix.aiagent.tool

@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Param(
    val description: String = "",
    val name: String = "",
)
