/*
 * Being a fun interface, a selector can be a lambda, as KEEP_PREVIOUS is; select suspends, so a
 * selector may await other calls before answering.
 */
package com.altatix.aiagent.skill

/**
 * Chooses the skills active for a turn. Ids outside [SkillSelectionContext.catalog] are dropped
 * by the runtime, and always-on skills are added whatever is returned.
 */
fun interface SkillSelector {
    suspend fun select(context: SkillSelectionContext): Set<String>

    companion object {
        /** Keeps the skills that were active at the end of the previous turn. */
        val KEEP_PREVIOUS: SkillSelector = SkillSelector { it.previouslyActive }
    }
}
