package com.altatix.aiagent.model

/**
 * Which OpenAI API the provider calls.
 *
 * [RESPONSES] is the Responses API.
 *
 * [CHAT_COMPLETIONS] is the Chat Completions API.
 */
enum class OpenAiApi { CHAT_COMPLETIONS, RESPONSES }
