package com.altatix.aiagent.skill

/**
 * A discoverable capability bundle: model-facing [instructions] plus the names of the
 * [tools] it reveals.
 *
 * [id] is validated at construction against `[A-Za-z0-9_.-]{1,64}`.
 */
public data class SkillDefinition(
    val id: String,
    val description: String,
    val instructions: String = "",
    val tools: Set<String> = emptySet(),
    /** Human-facing label; defaults to [id]. */
    val name: String = id,
    /** Free-form version label. */
    val version: String = "1",
    /** Whether the skill is always active. */
    val alwaysOn: Boolean = false,
) {
    init {
        // matches needs the whole id to fit, so an empty id, a 65-character id or "web search"
        // throws; "web.search-2" passes.
        require(id.matches(ID)) { "Skill id '$id' must match ${ID.pattern}" }
    }

    private companion object {
        val ID = Regex("[A-Za-z0-9_.-]{1,64}")
    }
}
