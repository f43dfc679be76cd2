package com.altatix.aiagent.execution

/**
 * How one tool call should be handled:
 *
 * - [EXECUTE] — the normal path: run the tool.
 * - [REPLAY] — a duplicate consequential call warranting explicit replay.
 * - [REJECT_DUPLICATE] — a duplicate consequential call with no replay grant: rejected,
 *   never silently executed twice.
 * - [SKIP_REPEATED] / [SKIP_BUDGET] / [SKIP_STOPPED] — model-facing "not executed" outcomes.
 */
enum class ToolDirective { EXECUTE, REPLAY, REJECT_DUPLICATE, SKIP_REPEATED, SKIP_BUDGET, SKIP_STOPPED }
