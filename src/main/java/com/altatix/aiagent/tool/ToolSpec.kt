package com.altatix.aiagent.tool

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
 * Immutable model-facing tool metadata with a side-effect and replay contract. Validation runs
 * at construction.
 */
data class ToolSpec(
    val name: String,
    val description: String,
    val parameters: JsonObjectSchema = JsonObjectSchema.builder().build(),
    /** Alternate names for this tool. */
    val aliases: Set<String> = emptySet(),
    val effect: ToolEffect = ToolEffect.MUTATION,
    val parallelSafe: Boolean = effect == ToolEffect.READ,
    val idempotent: Boolean = !effect.consequential,
    /** Whether the tool's output is trusted. */
    val trustedOutput: Boolean = false,
    val duplicatePolicy: DuplicatePolicy = DuplicatePolicy.DEFAULT,
    val tags: Set<String> = emptySet(),
) {

    init {
        // Names are 1 to 64 letters, digits, underscores or hyphens: "get_weather" passes, "get
        // weather" fails.
        require(name.matches(NAME)) { "Tool name '$name' must match ${NAME.pattern}" }
        // parallelSafe defaults to true only for READ, so this fails only when it is set true
        // explicitly on another effect.
        require(!parallelSafe || effect == ToolEffect.READ) { "Tool '$name': only READ tools can be parallelSafe" }
    }
    /**
     * An explicit policy wins; DEFAULT replays consequential effects and allows others to repeat.
     */
    val effectiveDuplicatePolicy: DuplicatePolicy
        get() = if (duplicatePolicy != DuplicatePolicy.DEFAULT) duplicatePolicy
        else if (effect.consequential) DuplicatePolicy.REPLAY_PREVIOUS
        else DuplicatePolicy.ALLOW_REPEAT

    private companion object {
        val NAME = Regex("[A-Za-z0-9_-]{1,64}")
    }
}
