/*
 * A plain enum of three status constants, carrying no data or behavior.
 */
package com.altatix.aiagent.execution

enum class BeginStatus {
    STARTED,

    COMPLETED,

    REJECTED,
}
