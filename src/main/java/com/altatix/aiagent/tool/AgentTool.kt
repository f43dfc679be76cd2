/*
 * Defines a tool as a ToolSpec plus a suspending execute function, together with a fluent builder
 * that makes one from a name and a handler. Each builder setter stores a value and returns the
 * same builder, so calls can be chained in any order. build() fills in any unset flags from the
 * effect, packs everything into a ToolSpec and wraps the handler in an anonymous AgentTool.
 * execute() must be called before build(), because build() fails without a handler.
 */
package com.altatix.aiagent.tool

import com.altatix.aiagent.AgentDsl
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

interface AgentTool {
    val spec: ToolSpec

    suspend fun execute(context: ToolContext): ToolResult

    @AgentDsl
    class Builder internal constructor(
        private val name: String,
    ) {
        private var description: String = ""
        private var parameters: JsonObjectSchema = JsonObjectSchema.builder().build()
        private var aliases: Set<String> = emptySet()
        /**
         * This default effect also drives the derived parallelSafe and idempotent values when
         * those are left unset.
         */
        private var effect: ToolEffect = ToolEffect.MUTATION
        /**
         * Null means unset, and build() then derives the value from the effect; an explicit false
         * is kept as false.
         */
        private var parallelSafe: Boolean? = null
        private var idempotent: Boolean? = null
        private var trustedOutput: Boolean = false
        private var duplicatePolicy: DuplicatePolicy = DuplicatePolicy.DEFAULT
        private var tags: Set<String> = emptySet()
        private var handler: (suspend (ToolContext) -> ToolResult)? = null

        fun description(description: String) = apply { this.description = description }

        fun parameters(parameters: JsonObjectSchema) = apply { this.parameters = parameters }

        /**
         * Starts a fresh schema, so this replaces any earlier parameters rather than extending
         * them.
         */
        fun parameters(block: JsonObjectSchema.Builder.() -> Unit) = apply {
            val schemaBuilder = JsonObjectSchema.builder()
            block(schemaBuilder)
            this.parameters = schemaBuilder.build()
        }

        /**
         * Replaces any earlier aliases, and repeated names collapse into one set entry.
         */
        fun aliases(vararg aliases: String) = apply { this.aliases = aliases.toSet() }

        fun effect(effect: ToolEffect) = apply { this.effect = effect }

        fun parallelSafe(parallelSafe: Boolean) = apply { this.parallelSafe = parallelSafe }

        fun idempotent(idempotent: Boolean) = apply { this.idempotent = idempotent }

        fun trustedOutput(trustedOutput: Boolean = true) = apply { this.trustedOutput = trustedOutput }

        fun duplicatePolicy(policy: DuplicatePolicy) = apply { this.duplicatePolicy = policy }

        /**
         * Unlike aliases, tags accumulate: tags("a") followed by tags("b") leaves {a, b}.
         */
        fun tags(vararg tags: String) = apply { this.tags += tags }

        fun execute(handler: suspend (ToolContext) -> ToolResult) = apply { this.handler = handler }

        fun build(): AgentTool {
            // Throws IllegalArgumentException when execute() was never called.
            val boundHandler = handler ?: throw IllegalArgumentException("Tool '$name' needs an execute handler")
            // With no explicit flags, READ yields parallelSafe true and MUTATION yields false;
            // idempotent is the negation of effect.consequential.
            val toolSpec =
                ToolSpec(
                    name = name,
                    description = description,
                    parameters = parameters,
                    aliases = aliases,
                    effect = effect,
                    parallelSafe = parallelSafe ?: (effect == ToolEffect.READ),
                    idempotent = idempotent ?: !effect.consequential,
                    trustedOutput = trustedOutput,
                    duplicatePolicy = duplicatePolicy,
                    tags = tags,
                )
            // The spec and handler are captured here, so later builder calls do not change a tool
            // that is already built.
            return object : AgentTool {
                override val spec = toolSpec

                override suspend fun execute(context: ToolContext): ToolResult = boundHandler(context)
            }
        }
    }

    companion object {
        fun builder(name: String): Builder = Builder(name)
    }
}
