package com.altatix.aiagent.internal.conversation

import java.util.Base64

/**
 * A pagination cursor. Cursors are opaque: the entry id and the boundary flag travel
 * as a single string.
 *
 * Encoded as a URL-safe, unpadded Base64 of `"<0|1>:<entryId>"`, where the flag records
 * whether the boundary is a summarized entry.
 */
internal data class ThreadCursor(
  val entryId: String,
  val summarized: Boolean,
) {

  fun encode(): String {
    // For example, a summarized entry "e7" gives the payload "1:e7" before encoding.
    val payload = "${if (summarized) '1' else '0'}:$entryId"
    return Base64.getUrlEncoder().withoutPadding()
      .encodeToString(payload.toByteArray(Charsets.UTF_8))
  }

  companion object {

    /** Decodes a caller-supplied cursor. Malformed cursors are rejected with an
     * [IllegalArgumentException]. */
    fun decode(cursor: String): ThreadCursor {
      val decoded = try {
        String(Base64.getUrlDecoder().decode(cursor), Charsets.UTF_8)
      } catch (invalid: IllegalArgumentException) {
        // Base64 errors are rewrapped so every malformed cursor gets the same message.
        throw IllegalArgumentException("Invalid thread cursor", invalid)
      }
      // Length above two means the entry id after the flag and colon is never empty, so "1:" is
      // rejected.
      require(decoded.length > 2 && decoded[1] == ':' && (decoded[0] == '0' || decoded[0] == '1')) {
        "Invalid thread cursor"
      }
      return ThreadCursor(entryId = decoded.substring(2), summarized = decoded[0] == '1')
    }
  }
}
