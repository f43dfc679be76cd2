package com.altatix.aiagent.skill

/** Declares a typed skill; [id] must satisfy the same shape as [SkillDefinition.id]. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Skill(
    val id: String,
    val description: String,
    /** Human-facing label; empty by default. */
    val name: String = "",
    /** Free-form version label. Defaults to `"1"`. */
    val version: String = "1",
    /** Whether the skill is always active. */
    val alwaysOn: Boolean = false,
)
