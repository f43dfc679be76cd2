/*
 * Returns the prompt sections a prompt contributor offers for a turn, calling its contribute
 * directly.
 */
package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.prompt.PromptContributor
import com.altatix.aiagent.prompt.PromptSection
import com.altatix.aiagent.turn.TurnContext

internal suspend fun PromptContributor.collectPromptSections(turn: TurnContext): List<PromptSection> =
    contribute(turn)
