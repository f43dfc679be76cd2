/*
 * Turns an interface with @Prompt methods into a reflection proxy that renders templates from call
 * arguments. create loads and checks each annotated method's template once, pairing it with the
 * method's parameter names. On each call the handler looks up that pair, zips names with arguments
 * and renders, or hands back the raw PromptTemplate or a PromptSection depending on the declared
 * return type.
 */
package com.altatix.aiagent.prompt

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

import kotlin.reflect.KClass
import kotlin.reflect.full.valueParameters
import kotlin.reflect.jvm.kotlinFunction

/**
 * `@Prompt`-annotated interfaces become typed template accessors; `{{var}}` placeholders bind by
 * matching parameter name or an explicit [Var] name, so templates are fail-fast at creation time.
 */
object Prompts {

    /** Builds an implementation of the interface [T]. */
    inline fun <reified T : Any> create(): T = create(T::class)

    fun <T : Any> create(type: KClass<T>): T {
        require(type.java.isInterface) { "${type.simpleName} must be an interface" }

        // Precompile every template and validate it against the method's parameter names once, up front.
        val templates = type.java.methods.filter { it.isAnnotationPresent(Prompt::class.java) }.associateWith { method ->
            val annotation = method.getAnnotation(Prompt::class.java)
            // The two booleans compared with != act as exclusive or, so both empty or both set
            // fails, e.g. value and resource given together.
            require((annotation.value.isNotEmpty()) != (annotation.resource.isNotEmpty())) {
                "@Prompt on ${method.name} needs exactly one of value or resource"
            }
            val template = if (annotation.resource.isNotEmpty()) {
                PromptTemplate.fromResource(annotation.resource, type.java.classLoader)
            } else {
                PromptTemplate(annotation.value.trimIndent())
            }
            val names = variableNames(method)
            val unknown = template.variables - names.toSet()
            // Methods returning PromptTemplate skip this check, since the caller gets the raw
            // template and supplies values itself.
            require(method.returnType == PromptTemplate::class.java || unknown.isEmpty()) {
                "@Prompt ${method.name}: no parameter for variable(s) ${unknown.joinToString()}"
            }
            template to names
        }

        val handler = InvocationHandler { proxy, method, args ->
            val bound = templates[method]
            if (bound != null) {
                val (template, names) = bound
                when (method.returnType) {
                    PromptTemplate::class.java -> template
                    // The section id is the method name; order and stable keep their defaults of
                    // 100 and true.
                    PromptSection::class.java -> PromptSection(
                        id = method.name,
                        content = template.render(names.zip(args.orEmpty()).toMap())
                    )
                    else -> template.render(names.zip(args.orEmpty()).toMap())
                }
            } else when {
                // Default interface methods run their own body through invokeDefault rather than
                // reaching the exception below.
                method.isDefault -> InvocationHandler.invokeDefault(proxy, method, *(args ?: emptyArray()))
                method.name == "toString" -> "Prompts(${type.simpleName})"
                // hashCode and equals use proxy identity, so proxies from separate create calls
                // are never equal.
                method.name == "hashCode" -> System.identityHashCode(proxy)
                method.name == "equals" -> proxy === args?.firstOrNull()
                else -> throw UnsupportedOperationException("${method.name} has no @Prompt annotation")
            }
        }
        @Suppress("UNCHECKED_CAST")
        return Proxy.newProxyInstance(type.java.classLoader, arrayOf(type.java), handler) as T
    }

    // Names each parameter by its [Var] annotation, else its Kotlin parameter name, else its JVM parameter name.
    private fun variableNames(method: Method): List<String> {
        // kotlinFunction is null for methods without Kotlin metadata; then the JVM name is used,
        // which is arg0-style unless compiled with parameter names retained.
        val kotlinNames = method.kotlinFunction?.let { function ->
            function.valueParameters.map { it.name }
        }
        return method.parameters.mapIndexed { index, parameter ->
            parameter.getAnnotation(Var::class.java)?.value
                ?: kotlinNames?.getOrNull(index)
                ?: parameter.name
        }
    }
}
