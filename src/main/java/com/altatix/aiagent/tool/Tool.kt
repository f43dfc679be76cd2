/*
 * Runtime-visible annotation that marks a function as a tool and carries its spec settings. Unlike
 * the builder, parallel defaults to true and idempotent to false whatever the effect is.
 */
package com.altatix.aiagent.tool

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Tool(
    val description: String,
    val name: String = "",
    val effect: ToolEffect = ToolEffect.MUTATION,
    val parallel: Boolean = true,
    val idempotent: Boolean = false,
    val trustedOutput: Boolean = false,
    val aliases: Array<String> = [],
    val duplicatePolicy: DuplicatePolicy = DuplicatePolicy.DEFAULT,
    val tags: Array<String> = [],
)
