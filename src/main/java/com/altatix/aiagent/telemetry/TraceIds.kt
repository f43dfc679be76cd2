package com.altatix.aiagent.telemetry

import java.security.MessageDigest

/**
 * Derives deterministic trace and span identifiers by hashing their parts, so the same turn id always yields
 * the same trace/span ids.
 */
internal object TraceIds {
    /**
     * Trace ids keep 32 hex chars (128 bits) and span ids keep 16 (64 bits).
     */
    fun trace(turnId: String): String = hex("trace", turnId).take(32)

    fun turn(turnId: String): String = span("turn", turnId)

    fun span(vararg parts: Any): String = hex(*parts).take(16)

    private fun hex(vararg parts: Any?): String {
        val digest = MessageDigest.getInstance("SHA-256")
        for (part in parts) {
            digest.update(part.toString().toByteArray(Charsets.UTF_8))
            digest.update(0) // separator so ("ab","c") differs from ("a","bc")
        }
        // Each byte becomes two lowercase hex digits, so 32 digest bytes give 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
