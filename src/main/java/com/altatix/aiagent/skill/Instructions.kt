package com.altatix.aiagent.skill

/**
 * A skill's model-facing instructions: on the `@Skill` class as inline [value] or as a classpath
 * [resource], or on a no-argument member function returning them.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Instructions(val value: String = "", val resource: String = "")
