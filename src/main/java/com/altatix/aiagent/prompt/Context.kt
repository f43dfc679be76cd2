package com.altatix.aiagent.prompt

/**
 * Method-level opt-in for a function whose returned string is injected into the prompt. [label] is
 * the section heading; the other properties stamp the produced [ContextBlock].
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Context(
    val label: String,
    val source: String = "application",
    val authority: Authority = Authority.REFERENCE,
    val trusted: Boolean = false,
    val onFailure: FailurePolicy = FailurePolicy.OMIT,
)
