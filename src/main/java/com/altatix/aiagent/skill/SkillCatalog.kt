package com.altatix.aiagent.skill

/**
 * An immutable source of skills, looked up by id.
 *
 * Also carries the reserved name of the skill discovery tool, `request_skills`.
 */
public interface SkillCatalog {
    public fun all(): List<SkillDefinition>
    /**
     * Linear scan here; the catalog built by of() overrides this with a map lookup.
     */
    public fun find(id: String): SkillDefinition? = all().firstOrNull { it.id == id }

    public companion object {
        /** The reserved name of the skill discovery tool. */
        public const val REQUEST_SKILLS_TOOL: String = "request_skills"

        public val EMPTY: SkillCatalog = of()

        public fun of(vararg skills: SkillDefinition): SkillCatalog = of(skills.toList())

        public fun of(skills: List<SkillDefinition>): SkillCatalog {
            val byId = LinkedHashMap<String, SkillDefinition>()
            for (skill in skills) {
                // put returns the entry it replaced, so a repeated id throws
                // IllegalArgumentException instead of silently overwriting.
                require(byId.put(skill.id, skill) == null) { "Duplicate skill '${skill.id}'" }
            }
            // Copied once, so all() lists skills in the order they were given.
            val ordered = byId.values.toList()
            return object : SkillCatalog {
                override fun all(): List<SkillDefinition> = ordered
                override fun find(id: String): SkillDefinition? = byId[id]
            }
        }
    }
}
