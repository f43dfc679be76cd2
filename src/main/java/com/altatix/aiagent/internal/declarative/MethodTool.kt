package com.altatix.aiagent.internal.declarative

import com.altatix.aiagent.tool.AgentTool
import com.altatix.aiagent.tool.Param
import com.altatix.aiagent.tool.Tool
import com.altatix.aiagent.tool.ToolContext
import com.altatix.aiagent.tool.ToolEffect
import com.altatix.aiagent.tool.ToolResult
import com.altatix.aiagent.tool.ToolSpec
import com.altatix.aiagent.turn.AgentScope
import com.fasterxml.jackson.databind.ObjectMapper
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.valueParameters
import kotlin.reflect.jvm.javaType
import kotlin.reflect.jvm.jvmErasure

/**
 * Bridges one `@Tool` method to the runtime [AgentTool].
 *
 * Builds a [ToolSpec] (schema derived from the method's parameters) and, on execution, deserializes the
 * LLM's arguments back into the method's parameters via Jackson and invokes the method by reflection.
 */
internal class MethodTool(
    private val instance: Any,
    private val function: KFunction<*>,
    annotation: Tool,
    private val mapper: ObjectMapper,
) : AgentTool {

    private class Argument(val parameter: KParameter, val name: String, val required: Boolean)

    // Only the LLM-supplied parameters — injected ToolContext/AgentScope params are excluded.
    private val arguments: List<Argument> =
        function.valueParameters.filterNot { it.isInjected() }.map { parameter ->
            val param = parameter.findAnnotation<Param>()
            // An empty @Param name falls back to the Kotlin parameter name.
            val name = param?.name?.takeIf { it.isNotEmpty() }
                ?: parameter.name
                ?: error("Parameter names are unavailable for ${function.name}")
            Argument(
                parameter = parameter,
                name = name,
                // A parameter is optional when it declares a default value or is nullable — both mean the LLM may omit it.
                required = !parameter.isOptional && !parameter.type.isMarkedNullable,
            )
        }

    override val spec: ToolSpec = ToolSpec(
        name = annotation.name.ifEmpty { function.name.toSnakeCase() },
        description = annotation.description,
        parameters = buildParameters(),
        aliases = annotation.aliases.toSet(),
        effect = annotation.effect,
        parallelSafe = annotation.effect == ToolEffect.READ && annotation.parallel,
        idempotent = !annotation.effect.consequential || annotation.idempotent,
        trustedOutput = annotation.trustedOutput,
        duplicatePolicy = annotation.duplicatePolicy,
        tags = annotation.tags.toSet() + function.annotations.flatMap { Declarative.tagsOf(it) },
    )

    override suspend fun execute(context: ToolContext): ToolResult {
        val callArguments = HashMap<KParameter, Any?>()
        // Inject whichever context the method declares — the low-level ToolContext or the
        // AgentScope facade (the latter is a property of the former).
        function.valueParameters.filter { it.isInjected() }.forEach { parameter ->
            callArguments[parameter] = if (parameter.type.jvmErasure == ToolContext::class) context else context.scope
        }

        // Binding errors (hallucinated argument names or a value of the wrong type) come back as
        // failed results, so the model can correct its call.
        val matched = try {
            ArgumentNames.match(context.arguments, spec.parameters)
        } catch (failure: MismatchedArgumentException) {
            return ToolResult.failed(failure.message.orEmpty())
        }
        for (argument in arguments) {
            // An explicit JSON null counts the same as an omitted argument, so it falls through to
            // the required check and the default handling below.
            val value = matched[argument.name]?.takeIf { !it.isNull }
            if (value != null) {
                callArguments[argument.parameter] = try {
                    mapper.convertValue<Any?>(
                        value,
                        mapper.constructType(argument.parameter.type.javaType),
                    )
                } catch (failure: IllegalArgumentException) {
                    // A type mismatch from Jackson/Kotlin — report which argument failed and why, in plain text.
                    val reason = failure.message?.lineSequence()?.firstOrNull()
                    return ToolResult.failed("Invalid value for '${argument.name}': $reason")
                }
                continue
            }
            if (argument.required) {
                return ToolResult.failed("Missing required argument '${argument.name}'.")
            }
            // An omitted argument passes null unless the parameter declares a default.
            if (!argument.parameter.isOptional) {
                callArguments[argument.parameter] = null
            }
        }

        return when (val result = Declarative.invoke(instance, function, callArguments)) {
            // A Unit function reports "ok". A function that returns null from a non-Unit type
            // reports "No result."
            null -> if (function.returnType.jvmErasure == Unit::class) ToolResult.success("ok") else ToolResult.success("No result.")
            is ToolResult -> result
            is String -> ToolResult.success(result)
            else -> ToolResult.success(mapper.writeValueAsString(result))
        }
    }

    /** Parameters of type [ToolContext] or [AgentScope] are supplied by the runtime, not by the model. */
    private fun KParameter.isInjected(): Boolean {
        val type = type.jvmErasure
        // This is an exact class comparison, so a subtype of either class is treated as a
        // model-supplied argument.
        return type == ToolContext::class || type == AgentScope::class
    }

    private fun buildParameters(): JsonObjectSchema {
        val requiredNames = mutableListOf<String>()
        val schemas = Schemas(mapper)
        return JsonObjectSchema.builder().apply {
            arguments.forEach { argument ->
                val param = argument.parameter.findAnnotation<Param>()
                // Property description = the parameter's own @Param description, if any.
                val description = param?.description?.takeIf { it.isNotEmpty() }
                addProperty(argument.name, schemas.of(argument.parameter.type, description))
                if (argument.required) requiredNames += argument.name
            }
            // The required list comes from the same flag that execution checks, so the schema and
            // the binding always agree.
            required(requiredNames)
        }.build()
    }

    /**
     * For example, "getWeatherNow" becomes "get_weather_now", and "getHTTPData" becomes
     * "get_httpdata", since only a lower-case letter or digit followed by an upper-case letter
     * gets split.
     */
    private fun String.toSnakeCase(): String = replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()
}
