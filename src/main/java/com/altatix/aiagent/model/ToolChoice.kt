package com.altatix.aiagent.model

/**
 * Whether (and when) the model may call a tool — the semantic policy in
 * [ModelRequest.toolChoice]. Each client maps it to its own wire form (OpenAI-style `tool_choice`,
 * Anthropic `tool_choice`/`any`, Gemini `FunctionCallingConfig`); the orchestrator's tool router
 * (a forced single tool, or tools withheld to focus the model on prose) sets it per call.
 */
enum class ToolChoice {
    /** The model decides whether to call a tool (the default). */
    AUTO,

    /** The model must call a tool — one of those on the request (its `tools`, else its `toolNames`). */
    REQUIRED,

    /** The model must not call any tool this turn. */
    NONE,
}
