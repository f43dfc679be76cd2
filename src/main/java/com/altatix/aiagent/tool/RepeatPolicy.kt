/*
 * Repeat thresholds: counts that trigger reminders, and a stop count that must exceed one.
 */
package com.altatix.aiagent.tool

data class RepeatPolicy(
    val remindAt: Set<Int> = setOf(3, 5, 8),
    val stopAt: Int = 10,
) {
    init {
        require(stopAt > 1) { "stopAt must be greater than 1" }
    }
}
