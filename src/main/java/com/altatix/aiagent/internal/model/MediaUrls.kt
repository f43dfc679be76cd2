/*
 * Rewrites a model request so that user-message attachments given by URL are downloaded and
 * carried as base64 content instead. inline scans the messages and uses needsFetch to pick
 * attachments. fetch downloads each one through the supplied PublicUrlFetcher, checks image bytes
 * against their resolved type and rebuilds the attachment. Download failures and signature
 * mismatches both surface as AttachmentRejectedException. providerFetchesImages is a separate test
 * on model instances by class.
 */
package com.altatix.aiagent.internal.model

import com.altatix.aiagent.attachment.AttachmentRejectedException
import com.altatix.aiagent.document.DocumentTypes
import com.altatix.aiagent.internal.attachment.ImageSignatures
import com.altatix.aiagent.internal.attachment.PublicUrlFetcher
import com.altatix.aiagent.internal.document.DocumentRendering
import com.altatix.aiagent.message.Attachment
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelRequest
import dev.langchain4j.model.anthropic.AnthropicChatModel
import dev.langchain4j.model.anthropic.AnthropicStreamingChatModel
import dev.langchain4j.model.openai.OpenAiChatModel
import dev.langchain4j.model.openai.OpenAiResponsesChatModel
import dev.langchain4j.model.openai.OpenAiResponsesStreamingChatModel
import dev.langchain4j.model.openai.OpenAiStreamingChatModel
import java.util.Base64

/**
 * Downloads URL attachments of user messages and inlines them as base64 data:
 * audio always, images only when their URLs are not kept.
 */
internal object MediaUrls {

  /**
   * Whether every model is of a provider that fetches image URLs itself, so they
   * can pass straight through. An empty list yields false.
   */
  fun providerFetchesImages(models: List<Any>): Boolean {
    return models.isNotEmpty() && models.all {
      it is OpenAiChatModel || it is OpenAiStreamingChatModel ||
        it is OpenAiResponsesChatModel || it is OpenAiResponsesStreamingChatModel ||
        it is AnthropicChatModel || it is AnthropicStreamingChatModel
    }
  }

  /**
   * Returns the same request instance when nothing needs fetching. Otherwise it returns a copy
   * that reuses unaffected messages and attachments. Downloads run one after another in message
   * order, so the first rejection aborts the whole call.
   */
  suspend fun inline(
    request: ModelRequest,
    keepImageUrls: Boolean,
    fetcher: PublicUrlFetcher,
  ): ModelRequest {
    if (request.messages.none { it is UserMessage && it.attachments.any { a -> needsFetch(a, keepImageUrls) } }) {
      return request
    }
    val messages = request.messages.map { message ->
      if (message !is UserMessage || message.attachments.none { needsFetch(it, keepImageUrls) }) {
        message
      } else {
        message.copy(
          attachments = message.attachments.map {
            if (needsFetch(it, keepImageUrls)) fetch(it, fetcher) else it
          },
        )
      }
    }
    return request.copy(messages = messages)
  }

  private fun needsFetch(attachment: Attachment, keepImageUrls: Boolean): Boolean {
    // Attachments with no URL have nothing to download.
    val url = attachment.url ?: return false
    // Data URIs already carry their content.
    if (url.startsWith("data:", ignoreCase = true)) return false
    val type = DocumentTypes.resolve(attachment.mimeType, attachment.name)
    // For example, with keepImageUrls true an image/png URL passes through, but an audio/mpeg URL
    // is still fetched. Types that are neither audio nor image, such as application/pdf, are never
    // fetched here.
    return type.startsWith("audio/") || (type.startsWith("image/") && !keepImageUrls)
  }

  private suspend fun fetch(attachment: Attachment, fetcher: PublicUrlFetcher): Attachment {
    // The error label falls back to the MIME type when safeName yields null.
    val label = DocumentRendering.safeName(attachment.name) ?: attachment.mimeType
    val bytes = try {
      // The !! holds because fetch is only reached for attachments where needsFetch found a
      // non-null url.
      fetcher.fetch(attachment.url!!).bytes
    } catch (e: PublicUrlFetcher.MediaFetchException) {
      throw AttachmentRejectedException("Attachment '$label' could not be downloaded: ${e.message}")
    }
    val type = DocumentTypes.resolve(attachment.mimeType, attachment.name)
    if (type.startsWith("image/")) {
      // Only images are checked. Any non-null result from mismatch becomes the text of the
      // rejection message.
      ImageSignatures.mismatch(type, bytes)?.let {
        throw AttachmentRejectedException("Attachment '$label' $it.")
      }
    }
    // The rebuilt attachment keeps the caller's mimeType and name rather than the resolved type.
    return Attachment(
      mimeType = attachment.mimeType,
      base64 = Base64.getEncoder().encodeToString(bytes),
      name = attachment.name,
    )
  }
}
