package com.altatix.aiagent.model

/**
 * Counts the tokens a request costs, so a too-large one can be caught before it is
 * sent.
 */
interface RequestTokenCounter {

    /**
     * Counts the tokens [request] would cost if sent.
     *
     * @param request the request about to be sent.
     */
    suspend fun count(request: ModelRequest): TokenCountResult
}
