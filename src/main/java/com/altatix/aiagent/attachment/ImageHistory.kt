/*
 * Enumerates four image-history modes; the enum itself attaches no behavior to them.
 */
package com.altatix.aiagent.attachment

enum class ImageHistory {
    AUTO,
    DESCRIBE,
    CURRENT_TURN,
    KEEP,
}
