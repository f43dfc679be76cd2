package com.altatix.aiagent.internal.tool

import com.altatix.aiagent.tool.ToolSearchFailure

/** Result of ranking a tool set: the tools kept, and the failure, if any. */
internal class Ranked(
    val tools: List<String>,
    val failure: ToolSearchFailure?,
)
