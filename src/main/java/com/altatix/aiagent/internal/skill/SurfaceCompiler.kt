package com.altatix.aiagent.internal.skill

import com.altatix.aiagent.internal.Digests
import com.altatix.aiagent.internal.tool.SearchToolsTool
import com.altatix.aiagent.internal.tool.ToolRegistry
import com.altatix.aiagent.skill.SkillCatalog
import com.altatix.aiagent.skill.SkillDefinition
import com.altatix.aiagent.tool.AgentTool

// Compiles the progressive-disclosure view of skills and tools.
internal class SurfaceCompiler(
    private val tools: ToolRegistry,
    private val catalog: SkillCatalog,
    private val searchEnabled: Boolean = false,
) {
    /** Every registry tool name referenced by any skill - gated (visible only while a referencing skill is active). */
    private val gated: Set<String> = catalog.all().flatMap { it.tools }.mapNotNull { tools.canonicalName(it) }.toSet()

    private val requestSkills = RequestSkillsTool(catalog)

    init {
        // Startup invariant - every tool referenced by a skill must be registered.
        for (s in catalog.all()) {
            // A null canonical name means the tool is not registered.
            val missing = s.tools.filter { tools.canonicalName(it) == null }
            require(missing.isEmpty()) { "Skill '${s.id}' references unregistered tool(s): ${missing.joinToString()}" }
        }
        require(tools.find(RequestSkillsTool.NAME) == null) { "'request_skills' is reserved by the runtime" }
        require(!searchEnabled || tools.find(SearchToolsTool.NAME) == null) { "'search_tools' is reserved by the runtime when tool search is on" }
    }

    /** Active skill ids: always_on ∪ (requested ∩ known). */
    fun normalize(requested: Collection<String>): Set<String> =
        catalog.all().filter { it.alwaysOn || requested.contains(it.id) }.map { it.id }.toSet()

    /**
     * Compile the current surface. [hidden] = canonical tool names never surfaced directly.
     * When tool search is on and [deferSearch] is false, `search_tools` and the found [searchable] tools are
     * projected. When [deferSearch] is true they are deferred: omitted from `visible`, yet their schema text is
     * mixed into the surface revision hash. `findable` lists the search-reachable set when search is projected.
     */
    fun compile(
        activeSkillIds: Collection<String>,
        hidden: Collection<String> = emptySet(),
        searchable: Collection<String> = emptySet(),
        found: List<String> = emptyList(),
        deferSearch: Boolean = false,
    ): AgentSurface {
        val activeIds = normalize(activeSkillIds)
        // Filtering the catalog, not the request, keeps catalog order, so the revision hash does
        // not depend on the order the caller lists skill ids in.
        val active = catalog.all().filter { it.id in activeIds }
        val inactive = catalog.all().filterNot { it.id in activeIds }

        val unlocked = active.flatMap { it.tools }.mapNotNull { tools.canonicalName(it) }.toSet()
        // A gated tool passes only while some active skill references it; tools no skill
        // references always pass.
        val allowed: (AgentTool) -> Boolean = { it.spec.name !in gated || it.spec.name in unlocked }

        val visible = buildList<AgentTool> {
            addAll(
                tools.all.filter { allowed(it) && it.spec.name !in hidden }, // ordinary: non-gated tools + unlocked gated
            )
            if (inactive.isNotEmpty()) add(requestSkills) // offered while some skill is still inactive
            if (searchEnabled && searchable.isNotEmpty() && !deferSearch) {
                add(SearchToolsTool)
                // Built from what is already in the list, so a found tool that is already visible
                // is not added twice.
                val shown = map { it.spec.name }.toSet()
                // A found tool skips the [hidden] check: it appears if it is searchable and
                // allowed by the active skills.
                addAll(found.distinct().filter { it in searchable && it !in shown }.mapNotNull { tools.find(it) }.filter(allowed))
            }
        }
        // Deferred search tools are NOT visible, but are part of the surface identity.
        val deferred = if (searchEnabled && deferSearch) {
            searchable.distinct().mapNotNull { tools.find(it) }.filter(allowed)
        } else {
            emptyList()
        }
        val revision =
            Digests.id(
                *listOfNotNull(
                    active.joinToString(",") { "${it.id}@${it.version}" },
                    visible.joinToString("\n") { "${it.spec.name}|${it.spec.description}|${it.spec.parameters}" },
                    if (deferred.isNotEmpty()) {
                        // Listed with a "deferred:" prefix, so deferring a tool changes the hash
                        // compared with showing it.
                        deferred.joinToString(
                            "\n",
                        ) { "deferred:${it.spec.name}|${it.spec.description}|${it.spec.parameters}" }
                    } else {
                        // Dropped by listOfNotNull, so nothing is hashed for the deferred part
                        // when no tool is deferred.
                        null
                    },
                ).toTypedArray(),
            )
        // Empty whenever search is off, deferred or has nothing searchable.
        val reachable = if (searchEnabled && searchable.isNotEmpty() && !deferSearch) searchable.toList() else emptyList()
        return AgentSurface(revision, active, inactive, visible, reachable, deferred)
    }

    /** Resolve a tool by name or alias, including `request_skills` and `search_tools`. */
    fun findTool(nameOrAlias: String): AgentTool? = when {
        // Checked before the registry; init rejects a registered tool with this name.
        nameOrAlias == RequestSkillsTool.NAME -> requestSkills
        searchEnabled && nameOrAlias == SearchToolsTool.NAME -> SearchToolsTool
        else -> tools.find(nameOrAlias)
    }

    /** Canonical name of registry-layer tools. */
    fun canonicalName(nameOrAlias: String): String? = tools.canonicalName(nameOrAlias)
}
