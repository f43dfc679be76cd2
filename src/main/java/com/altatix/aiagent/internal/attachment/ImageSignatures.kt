package com.altatix.aiagent.internal.attachment

import java.util.Base64
import java.util.Locale

/**
 * Heuristic checks for the magic bytes at the head of image content.
 */
internal object ImageSignatures {
    /** Bytes of decoded head needed to read any supported format's signature. */
    const val HEAD_BYTES = 16

    /** The MIME types with a signature check. Anything else always passes. */
    private val known: Set<String> = setOf(
        "image/jpeg",
        "image/png",
        "image/gif",
        "image/webp",
        "image/heic",
        "image/heif",
        "image/avif",
        "image/bmp",
        "image/tiff",
    )

    /** ISO BMFF major brands per format. */
    private val heicBrands = setOf(
        "heic", "heix", "hevc", "hevx", "heim", "heis", "mif1", "msf1",
    )
    private val avifBrands = setOf("avif", "avis")

    /**
     * The MIME type whose signature [head] matches, or null if no format is
     * recognised.
     */
    fun detect(head: ByteArray): String? = when {
        head.detectAt(0, intArrayOf(0xFF, 0xD8, 0xFF)) -> "image/jpeg"
        head.detectAt(0, intArrayOf(0x89, 0x50, 0x4E, 0x47)) -> "image/png"
        head.detectAscii(0, "GIF87a") || head.detectAscii(0, "GIF89a") -> "image/gif"
        head.detectAscii(0, "RIFF") && head.detectAscii(8, "WEBP") -> "image/webp"
        // The brand is the four bytes after ftyp; a brand in neither set falls through to the
        // later checks.
        head.detectAscii(4, "ftyp") && head.detectBrand() in heicBrands -> "image/heic"
        head.detectAscii(4, "ftyp") && head.detectBrand() in avifBrands -> "image/avif"
        head.detectAscii(0, "BM") -> "image/bmp"
        head.detectAt(0, intArrayOf(0x49, 0x49, 0x2A, 0x00)) -> "image/tiff"
        head.detectAt(0, intArrayOf(0x4D, 0x4D, 0x00, 0x2A)) -> "image/tiff"
        else -> null
    }

    /**
     * Why the [declared] type disagrees with the detected format of [bytes];
     * null when they are consistent, or when nothing is detected and the
     * declared type has no signature check.
     */
    fun mismatch(declared: String, bytes: ByteArray): String? {
        val actual = detect(bytes)
        // detect never reports image/heif, and its HEIC brand set covers HEIF brands too, so a
        // declared HEIF that matches counts as consistent.
        val consistent = actual == declared || actual == "image/heic" && declared == "image/heif"
        return when {
            consistent -> null
            actual != null -> "was sent as $declared, but its content is $actual"
            // When nothing is detected, only a type with a signature check is reported; unknown
            // types pass.
            declared in known -> {
                // For example, image/jpeg reads as JPEG.
                val format = declared.removePrefix("image/").uppercase(Locale.ROOT)
                "was sent as $declared, but its content is not a $format image"
            }
            else -> null
        }
    }

    /**
     * At least the first [HEAD_BYTES] of decoded content from base64 [base64].
     * Walks only the leading characters, skipping whitespace, and stops as soon
     * as enough are buffered.
     */
    fun head(base64: String): ByteArray? {
        val quantum = StringBuilder(32)
        for (c in base64) {
            if (c.isWhitespace()) continue
            quantum.append(c)
            // 24 characters decode to 18 bytes, enough for HEAD_BYTES; shorter input just yields
            // fewer bytes.
            if (quantum.length == 24) break
        }
        // Whole quanta first: a head cut mid-padding must not fail the decode.
        val whole = quantum.length - quantum.length % 4
        return try {
            Base64.getDecoder().decode(quantum.substring(0, whole))
        } catch (error: IllegalArgumentException) {
            // Malformed base64 yields null instead of throwing.
            null
        }
    }

    /**
     * The size check turns a short head into a non-match instead of an index error.
     */
    private fun ByteArray.detectAt(offset: Int, bytes: IntArray): Boolean =
        size >= offset + bytes.size && bytes.indices.all { this[offset + it] == bytes[it].toByte() }

    private fun ByteArray.detectAscii(offset: Int, text: String): Boolean =
        detectAt(offset, text.map { it.code }.toIntArray())

    private fun ByteArray.detectBrand(): String = if (size >= 12) {
        // ISO-8859-1 maps each byte to one char, so any four bytes give a four-char brand.
        String(this, 8, 4, Charsets.ISO_8859_1)
    } else {
        ""
    }
}
