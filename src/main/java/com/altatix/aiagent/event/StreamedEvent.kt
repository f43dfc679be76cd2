package com.altatix.aiagent.event

/**
 * A committed [event] and the [offset] used to resume after it.
 *
 * [RECORD_OFFSET] is greater than every ordinary offset.
 */
data class StreamedEvent(val offset: Long, val event: AgentEvent) {
    companion object {
        /**
         * Long.MAX_VALUE, so no ordinary offset can compare greater.
         */
        const val RECORD_OFFSET: Long = Long.MAX_VALUE
    }
}
