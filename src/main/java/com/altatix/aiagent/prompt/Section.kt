package com.altatix.aiagent.prompt

/** Marks a function whose result becomes a prompt section. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Section(
    val id: String = "",
    val order: Int = 100,
    val stable: Boolean = true,
    val onFailure: FailurePolicy = FailurePolicy.OMIT
)
