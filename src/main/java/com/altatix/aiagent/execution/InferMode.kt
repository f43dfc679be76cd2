/*
 * Two modes an inference request can carry; InferInput defaults to NORMAL.
 */
package com.altatix.aiagent.execution

enum class InferMode {
    NORMAL,
    WRAP_UP,
}
