package com.altatix.aiagent.internal

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature

/**
 * Deterministic ids and content digests.
 *
 * Ids and digests use length-prefixed sections; digests are full SHA-256. JSON identity is
 * canonicalized separately by [canonicalJson].
 */
internal object Digests {
    private const val SEPARATOR = '\u001F'

    /**
     * Full SHA-256 of the parts. Each part is prefixed with its UTF-8 byte length and a separator,
     * so shifting bytes between adjacent parts changes the framed byte stream. A null part counts
     * as an empty string.
     */
    fun sha256(vararg parts: String?): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        for (part in parts) {
            val bytes = (part ?: "").toByteArray(Charsets.UTF_8)
            // The prefix is the byte length, not the char length, so ("ab", "c") and ("a", "bc")
            // frame differently.
            digest.update("${bytes.size}$SEPARATOR".toByteArray(Charsets.UTF_8))
            digest.update(bytes)
        }
        // 32 digest bytes give 64 hex chars; %02x keeps leading zeros.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** A stable id: the leading 32 hex chars of the SHA-256 over the parts. */
    fun id(vararg parts: String): String = sha256(*parts).take(32)

    /**
     * Canonical JSON: object keys sorted, no insignificant whitespace. Invalid JSON falls back to
     * the trimmed raw string.
     */
    fun canonicalJson(json: String): String =
        try {
            val node = canonicalMapper.readTree(json)
            // Sorting only applies to map entries, so the tree is first turned into plain maps and
            // lists.
            canonicalMapper.writeValueAsString(canonicalMapper.treeToValue(node, Any::class.java))
        } catch (_: Exception) {
            // Because of this fallback, whitespace inside invalid JSON still changes the result.
            json.trim()
        }

    private val canonicalMapper: ObjectMapper =
        ObjectMapper().configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true)
}
