package com.altatix.aiagent.message

import com.fasterxml.jackson.annotation.JsonInclude
import java.util.Base64

/**
 * A file attached to a message: an image, a PDF, audio, and so on.
 *
 * Provide the content one of three ways, and exactly one:
 *
 * - [url] — a link to the content.
 * - [base64] — the bytes inlined as base64.
 * - [ref] — a handle returned by a provider's file-upload endpoint.
 *
 * @property mimeType The media type, e.g. `image/png`, `audio/wav`, `application/pdf`.
 * @property url The fetchable URL form.
 * @property name An optional filename or label.
 */
data class Attachment(
    val mimeType: String,
    val url: String? = null,
    val base64: String? = null,
    val name: String? = null,
    /**
     * A provider-returned file id for a previously uploaded document, sent as a reference instead of inlined bytes.
     * Left out of JSON output when null.
     */
    @get:JsonInclude(JsonInclude.Include.NON_NULL)
    val ref: String? = null,
) {
    init {
        // Counts the non-null sources, so giving two or none both fail; an empty string still
        // counts as given.
        require(listOfNotNull(url, base64, ref).size == 1) {
            "An attachment needs exactly one of url, base64 or ref"
        }
        // A ref is checked only when present: non-blank, within MAX_REF_CHARS, and free of control
        // characters such as newlines.
        require(ref == null || (ref.isNotBlank() && ref.length <= MAX_REF_CHARS && ref.none { it.isISOControl() })) {
            "An attachment ref must be non-blank, at most $MAX_REF_CHARS characters, without control characters"
        }
        // Only a slash is required; the type is not matched against any known list.
        require(mimeType.contains('/')) {
            "'$mimeType' is not a MIME type, for example image/png, audio/wav or application/pdf"
        }
        // Null means no name, while an empty or whitespace-only name is rejected.
        require(name == null || name.isNotBlank()) {
            "An attachment name must not be blank"
        }
    }

    /**
     * Each factory fills exactly one source, so it always passes the one-source check above.
     */
    companion object {
        /** Longest accepted [ref]. */
        const val MAX_REF_CHARS = 512

        /** Inline construction: the bytes are base64-encoded into [base64]. */
        fun of(mimeType: String, bytes: ByteArray, name: String? = null): Attachment =
            Attachment(mimeType = mimeType, base64 = Base64.getEncoder().encodeToString(bytes), name = name)

        /** A fetchable link reference. */
        fun fromUrl(mimeType: String, url: String, name: String? = null): Attachment =
            Attachment(mimeType = mimeType, url = url, name = name)

        /** A reference to a file already uploaded to the provider, sent by [ref] instead of inlined bytes. */
        fun uploaded(ref: String, mimeType: String, name: String? = null): Attachment =
            Attachment(mimeType = mimeType, name = name, ref = ref)
    }
}
