/*
 * Counts tokens in text, either by a rough length rule or through jtokkit encodings that are built
 * lazily from one shared registry on first use.
 */
package com.altatix.aiagent.compaction

import com.knuddels.jtokkit.Encodings
import com.knuddels.jtokkit.api.EncodingRegistry
import com.knuddels.jtokkit.api.EncodingType

fun interface TokenEstimator {
    fun estimate(text: String): Int

    companion object {
        /**
         * Rounds up, so a 10-character string gives (10 + 3) / 4 = 3.
         */
        val CHARS_DIV_4: TokenEstimator = TokenEstimator { text -> (text.length + 3) / 4 }

        val CL100K_BASE: TokenEstimator by lazy { tokenizer(EncodingType.CL100K_BASE) }

        val O200K_BASE: TokenEstimator by lazy { tokenizer(EncodingType.O200K_BASE) }

        private val registry: EncodingRegistry by lazy { Encodings.newLazyEncodingRegistry() }

        private fun tokenizer(type: EncodingType): TokenEstimator {
            val encoding = registry.getEncoding(type)
            // Ordinary counting treats special-token text as plain text.
            return TokenEstimator { text -> encoding.countTokensOrdinary(text) }
        }
    }
}
