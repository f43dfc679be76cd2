package com.altatix.aiagent.document

/**
 * Fetches a document URL into bytes the model can read.
 *
 * Implement this against whatever HTTP client the app already uses and pass it in.
 */
public interface DocumentFetcher {

    /**
     * Download the document at [url], reporting the [mimeType] you expect.
     */
    public suspend fun fetch(url: String, mimeType: String): ByteArray
}
