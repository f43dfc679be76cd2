/*
 * Returns the context blocks a context contributor offers for a turn, calling its contribute
 * directly.
 */
package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.prompt.ContextBlock
import com.altatix.aiagent.prompt.ContextContributor
import com.altatix.aiagent.turn.TurnContext

internal suspend fun ContextContributor.collectContextBlocks(turn: TurnContext): List<ContextBlock> =
    contribute(turn)
