package com.altatix.aiagent.model

/**
 * Receives text output as a streaming model produces it.
 */
fun interface ModelStreamListener {
    /**
     * Called for each visible text delta.
     * @param delta the text that was just produced.
     */
    fun onTextDelta(delta: String)
}
