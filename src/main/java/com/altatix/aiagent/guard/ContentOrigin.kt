package com.altatix.aiagent.guard

/**
 * Source category of content handed to the guard for screening.
 */
enum class ContentOrigin {
    /** Output of a tool call. */
    TOOL_OUTPUT,

    /** Auto-loaded agent context. */
    CONTEXT,

    /** Input typed directly by the end user. Trusted by default. */
    USER_INPUT,

    /** Retrieved content (RAG, web fetch, MCP results). */
    DOCUMENT,
}
