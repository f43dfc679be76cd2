package com.altatix.aiagent.tool

import com.altatix.aiagent.turn.TurnContext

/**
 * Tool access policy. [visible] decides whether a spec is available for the given turn.
 */
interface ToolVisibility {
    /**
     * Checked per spec and turn, so visibility can differ between turns.
     */
    suspend fun visible(spec: ToolSpec, turn: TurnContext): Boolean
}
