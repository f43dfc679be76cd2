package com.altatix.aiagent.prompt

/** String template with `{{variable}}` placeholders. */
class PromptTemplate(val template: String) {

    /**
     * Duplicates collapse, so "{{ a }} {{a}}" yields the single variable a.
     */
    val variables: Set<String> = VARIABLE.findAll(template).map { it.groupValues[1] }.toSet()

    /** Substitutes every `{{variable}}`; a missing variable fails fast with its name. */
    fun render(values: Map<String, Any?>): String {
        // Only keys are checked. A key mapped to null passes and renders as empty text, and extra
        // keys are ignored.
        val missing = variables - values.keys
        require(missing.isEmpty()) { "Missing prompt variable(s): ${missing.joinToString()}" }
        return VARIABLE.replace(template) { values[it.groupValues[1]]?.toString().orEmpty() }
    }

    fun render(vararg values: Pair<String, Any?>): String = render(values.toMap())

    companion object {

        private val VARIABLE = Regex("""\{\{\s*([A-Za-z_][A-Za-z0-9_.-]*)\s*}}""")

        /** Loads a template from a classpath resource such as `prompts/system.txt`; trailing newlines trimmed. */
        fun fromResource(path: String, classLoader: ClassLoader = Thread.currentThread().contextClassLoader): PromptTemplate {
            // Class loader resource names take no leading slash, so "/prompts/x.txt" also
            // resolves.
            val stream = requireNotNull(classLoader.getResourceAsStream(path.removePrefix("/"))) {
                "Prompt resource '$path' not found"
            }
            return PromptTemplate(stream.bufferedReader().use { it.readText() }.trimEnd('\n', '\r'))
        }
    }
}
