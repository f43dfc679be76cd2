/*
 * Indexes tools once, at construction, in two maps: canonical name to tool, and each name or alias
 * to its canonical name. Lookups resolve an alias first and then the tool.
 */
package com.altatix.aiagent.internal.tool

import com.altatix.aiagent.tool.AgentTool

/** Maps model-requested names and aliases to canonical executable tools. */
internal class ToolRegistry(tools: Collection<AgentTool>) {
    private val byName: Map<String, AgentTool>
    private val canonical: Map<String, String>

    init {
        val names = LinkedHashMap<String, AgentTool>()
        val lookup = HashMap<String, String>()
        tools.forEach { tool ->
            val name = tool.spec.name
            // A second tool with the same canonical name fails construction with
            // IllegalArgumentException.
            require(names.put(name, tool) == null) { "Duplicate tool '$name'" }
            (tool.spec.aliases + name).forEach { exposed ->
                val previous = lookup.put(exposed, name)
                // Reusing an exposed name within one tool is allowed; a name claimed by two tools
                // fails.
                require(previous == null || previous == name) {
                    "Tool name or alias '$exposed' is claimed by '$previous' and '$name'"
                }
            }
        }
        byName = names
        canonical = lookup
    }

    /**
     * Keeps the input order, since byName is a LinkedHashMap.
     */
    val all: List<AgentTool>
        get() = byName.values.toList()

    fun canonicalName(nameOrAlias: String): String? {
        return canonical[nameOrAlias]
    }

    fun find(nameOrAlias: String): AgentTool? = canonical[nameOrAlias]?.let(byName::get)
}
