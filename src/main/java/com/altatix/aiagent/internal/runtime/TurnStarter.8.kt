package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.guard.ContentOrigin
import com.altatix.aiagent.guard.InjectionRisk
import com.altatix.aiagent.guard.UntrustedContent
import com.altatix.aiagent.internal.prompt.PromptComposer
import com.altatix.aiagent.prompt.PromptSection
import com.altatix.aiagent.turn.TurnContext

/**
 * Gathers prompt sections and context blocks from the configured contributors and screens
 * untrusted context.
 */
internal class TurnStarter(
    private val config: AgentConfig,
    private val events: AgentEvents,
) {
    private suspend fun contributeSections(turn: TurnContext): List<PromptSection> =
        config.promptContributors.flatMap { contributor ->
            optional(contributor.onFailure, "prompt contributor '${contributor.id}'") {
                contributor.contributeSection(turn)
            }.orEmpty()
        }

    /**
     * Returns rendered blocks in contributor order, plus whether any flagged block was kept or
     * withheld.
     */
    private suspend fun contributeContext(turn: TurnContext): Pair<List<String>, Boolean> {
        val guard = config.guard
        val blocks = mutableListOf<String>()
        var tainted = false
        var untrustedBlocks = 0
        var untrustedChars = 0
        for (contributor in config.contextContributors) {
            val contributed = optional(contributor.onFailure, "context contributor '${contributor.id}'") {
                contributor.contributeBlocks(turn)
            } ?: continue
            for (block in contributed) {
                // Blank blocks are skipped before the limit checks, so they cost nothing.
                if (block.content.isBlank()) continue
                if (!block.trusted && guard != null) {
                    // Untrusted blocks beyond the guard's limits are dropped.
                    if (untrustedBlocks >= guard.policy.maxContextBlocks ||
                        untrustedChars + block.content.length > guard.policy.maxContextChars
                    ) {
                        continue
                    }
                    val source = "context:${block.label}"
                    val untrustedContent = UntrustedContent(block.content, ContentOrigin.CONTEXT, source)
                    val screened = guard.screen(untrustedContent)
                    // The verdict is reported for every screened block, including ones later
                    // withheld.
                    reportInjection(events, turn.conversationId, turn.turnId, ContentOrigin.CONTEXT, source, screened.verdict)
                    val safe: String? = when {
                        screened.verdict.risk == InjectionRisk.NONE -> screened.text
                        // This path never sets tainted, even when the block was flagged.
                        block.withholdFlagged -> withholdFlaggedLines(block, source)
                        else -> {
                            // A flagged block marks the turn as tainted.
                            tainted = true
                            // The turn stays tainted even when the whole block is withheld.
                            if (screened.withheld) null else screened.text
                        }
                    }
                    if (safe == null) continue
                    // Only blocks that are actually included count toward the limits, and the
                    // count uses the original content length rather than the screened text.
                    // Dropped or withheld blocks use no budget.
                    untrustedBlocks++
                    untrustedChars += block.content.length
                    blocks += PromptComposer.render(block, safe)
                } else {
                    // Trusted blocks, or any block without a guard, are included as-is.
                    blocks += PromptComposer.render(block)
                }
            }
        }
        return blocks to tainted
    }
}
