/*
 * Chooses how much of each turn a thread read returns; thread() defaults to MESSAGES.
 */
package com.altatix.aiagent.conversation

enum class ThreadDetail {
    MESSAGES,
    STEPS,
    FULL,
}
