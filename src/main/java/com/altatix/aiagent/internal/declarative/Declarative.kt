package com.altatix.aiagent.internal.declarative

import com.altatix.aiagent.prompt.Context
import com.altatix.aiagent.prompt.ContextBlock
import com.altatix.aiagent.prompt.ContextContributor
import com.altatix.aiagent.prompt.PromptContributor
import com.altatix.aiagent.prompt.PromptSection
import com.altatix.aiagent.prompt.PromptTemplate
import com.altatix.aiagent.prompt.Section
import com.altatix.aiagent.skill.Instructions
import com.altatix.aiagent.skill.Skill
import com.altatix.aiagent.skill.SkillDefinition
import com.altatix.aiagent.tool.AgentTool
import com.altatix.aiagent.tool.Tool
import com.altatix.aiagent.turn.AgentScope
import com.altatix.aiagent.turn.TurnContext
import com.altatix.aiagent.widget.WidgetTool
import com.altatix.aiagent.widget.Widgets
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.lang.reflect.InvocationTargetException
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.allSuperclasses
import kotlin.reflect.full.callSuspendBy
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.valueParameters
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.jvmErasure

/**
 * Builds tools, instructions and contributors from annotations ([Tool], [Instructions],
 * [Section], [Context]) by reflection, adapting each annotated member to an existing functional part.
 */
public object Declarative {

    /**
     * The mapper is lazy, so it is built only the first time a caller relies on the default.
     */
    private val defaultMapperLazy: ObjectMapper by lazy { defaultMapper() }

    internal fun defaultMapper(): ObjectMapper =
        jacksonObjectMapper()
            .registerModule(JavaTimeModule())
            .findAndRegisterModules()

    /**
     * Whether [instance]'s class is annotated with [Skill].
     */
    public fun isSkill(instance: Any): Boolean = instance::class.findAnnotation<Skill>() != null

    /**
     * Builds a [DeclaredSkill] from [instance]'s `@Skill`, `@Instructions` and `@Tool` members.
     * Throws if the class is not `@Skill`-annotated.
     */
    internal fun skill(instance: Any, mapper: ObjectMapper = defaultMapperLazy): DeclaredSkill {
        val type = instance::class
        val skill = type.findAnnotation<Skill>()
            ?: throw IllegalArgumentException("${type.simpleName} is not annotated with @Skill")

        val tools = tools(instance, mapper, requireAny = false)
        // Duplicate tool names collapse into one entry here, though both tools stay in the list.
        val toolNames = tools.map { it.spec.name }.toSet()

        val definition = SkillDefinition(
            id = skill.id,
            description = skill.description,
            instructions = instructions(instance),
            tools = toolNames,
            name = skill.name.ifEmpty { skill.id },
            version = skill.version,
            alwaysOn = skill.alwaysOn,
        )
        return DeclaredSkill(definition, tools)
    }

    /** The [Widgets] tag of a [WidgetTool] annotation; no tags for any other annotation. */
    public fun tagsOf(annotation: Annotation): Set<String> =
        if (annotation is WidgetTool) setOf(Widgets.tag(annotation.type)) else emptySet()

    /**
     * Builds [AgentTool]s from [instance]'s `@Tool` members. By default a class with none is rejected
     * (a "tool class" must declare some); pass [requireAny] = false to allow zero (used by [skill],
     * which may legitimately carry only instructions).
     */
    public fun tools(
        instance: Any,
        mapper: ObjectMapper = defaultMapperLazy,
        requireAny: Boolean = true,
    ): List<AgentTool> {
        val tools = annotated<Tool>(instance::class)
            .map { (fn, ann) -> MethodTool(instance, fn, ann, mapper) }
        if (tools.isEmpty() && requireAny) {
            throw IllegalArgumentException("${instance::class.simpleName} has no @Tool methods")
        }
        // Sorting by spec name keeps tool order stable, whatever order reflection lists members
        // in.
        return tools.sortedBy { it.spec.name }
    }

    public fun promptContributors(instance: Any): List<PromptContributor> =
        annotated<Section>(instance::class).map { (fn, sec) ->
            validate(fn, "@Section", PromptSection::class)
            // The section id defaults to the function name. The contributor name is prefixed with
            // the class simple name, for example "Foo.bar".
            val id = sec.id.ifEmpty { fn.name }
            PromptContributor.of("${instance::class.simpleName}.$id", sec.onFailure) { turn ->
                when (val out = invoke(instance, fn, injectable(fn, turn))) {
                    // A null return, or a Unit return mapped to null, contributes no sections.
                    null -> emptyList()
                    is String -> listOf(PromptSection(id, out, sec.order, sec.stable))
                    is PromptSection -> listOf(out)
                    is Collection<*> -> out.filterIsInstance<PromptSection>()
                    else -> error("@Section ${fn.name} must return String, PromptSection or a list of PromptSection")
                }
            }
        }

    public fun contextContributors(instance: Any): List<ContextContributor> =
        annotated<Context>(instance::class).map { (fn, ctx) ->
            validate(fn, "@Context", ContextBlock::class)
            ContextContributor.of("${instance::class.simpleName}.${fn.name}", ctx.onFailure) { turn ->
                when (val out = invoke(instance, fn, injectable(fn, turn))) {
                    null -> emptyList()
                    is String -> listOf(
                        ContextBlock(
                            label = ctx.label,
                            content = out,
                            source = ctx.source,
                            authority = ctx.authority,
                            trusted = ctx.trusted,
                        )
                    )
                    is ContextBlock -> listOf(out)
                    is Collection<*> -> out.filterIsInstance<ContextBlock>()
                    else -> error("@Context ${fn.name} must return String, ContextBlock or a list of ContextBlock")
                }
            }
        }

    private fun validate(fn: KFunction<*>, annotation: String, element: KClass<*>) {
        fn.valueParameters.forEach { param ->
            val t = param.type.jvmErasure
            // The check uses the erased class, so a nullable `TurnContext?` parameter is accepted
            // too.
            if (t != TurnContext::class && t != AgentScope::class) {
                throw IllegalArgumentException("$annotation ${fn.name}: parameter '${param.name}' must be a TurnContext or AgentScope")
            }
        }
        val ret = fn.returnType
        val cls = ret.jvmErasure
        val ok = when {
            cls == String::class || cls == element -> true
            // Only the first type argument is checked. `List<PromptSection>` passes, while
            // `List<Any>` or a star projection (null type) is rejected.
            cls.isSubclassOf(Collection::class) -> ret.arguments.firstOrNull()?.type?.jvmErasure == element
            else -> false
        }
        if (!ok) {
            throw IllegalArgumentException("$annotation ${fn.name} must return String, ${element.simpleName} or a collection of ${element.simpleName}")
        }
    }

    /**
     * An `@Instructions` member function (returning a String), or the class annotation given either as
     * a [Instructions.resource] (non-empty) or as [Instructions.value]. Returns "" for none.
     *
     * Only the inline [Instructions.value] gets trimIndent(); a resource's template is only trimmed
     * of leading and trailing whitespace.
     */
    private fun instructions(instance: Any): String {
        val type = instance::class
        val fromFn = annotated<Instructions>(type).firstOrNull()?.let { (fn, _) ->
            if (fn.valueParameters.isNotEmpty() || fn.isSuspend) {
                throw IllegalArgumentException("@Instructions ${fn.name} must be a plain no-argument function")
            }
            fn.isAccessible = true
            // A null return fails the `as? String` cast as well, so it throws instead of yielding
            // "".
            fn.call(instance) as? String
                ?: throw IllegalStateException("@Instructions ${fn.name} must return String")
        }
        // A matching member function takes priority over the class-level annotation.
        if (fromFn != null) return fromFn

        val anno = type.findAnnotation<Instructions>() ?: return ""

        return if (anno.resource.isNotEmpty()) {
            // For classes loaded by the bootstrap loader, `classLoader` is null, so the thread's
            // context loader is used instead.
            val loader = type.java.classLoader ?: Thread.currentThread().contextClassLoader
            PromptTemplate.fromResource(anno.resource, loader).template.trim()
        } else {
            // `trimIndent` strips the common margin. `trim` then removes blank lines left at
            // either edge, for example "\n  a\n  " becomes "a".
            anno.value.trimIndent().trim()
        }
    }

    /** Annotated member functions of [type], including those overriding a superclass's
     *  annotated function if the subclass itself leaves the member un-annotated. */
    private inline fun <reified A : Annotation> annotated(
        type: KClass<*>,
    ): List<Pair<KFunction<*>, A>> {
        // The member's own annotation wins. Superclasses are searched only when the member has
        // none.
        return type.memberFunctions.mapNotNull { fn ->
            fn.findAnnotation<A>()?.let { fn to it }
                ?: inheritedAnnotation<A>(type, fn)?.let { fn to it }
        }
    }

    /** For an unannotated [fn] on [type], searches [type]'s superclasses for a function with the same
     *  name and parameter types that carries the annotation [A], and returns it. */
    private inline fun <reified A : Annotation> inheritedAnnotation(
        type: KClass<*>,
        fn: KFunction<*>,
    ): A? {
        // Matching uses the name plus exact parameter types, so an overload with different types
        // never lends its annotation.
        val paramTypes = fn.valueParameters.map { it.type }
        return type.allSuperclasses.firstNotNullOfOrNull { superclass ->
            superclass.memberFunctions
                .firstOrNull { it.name == fn.name && it.valueParameters.map { p -> p.type } == paramTypes }
                ?.findAnnotation<A>()
        }
    }

    /** Args for [fn]'s parameters: the turn's scope for scope params, the turn for TurnContext params. */
    private fun injectable(fn: KFunction<*>, turn: TurnContext): Map<KParameter, Any> =
        fn.valueParameters.associateWith { param ->
            when (param.type.jvmErasure) {
                TurnContext::class -> turn
                // `AgentScope` parameters receive the turn's scope, not the turn.
                AgentScope::class -> turn.scope
                else -> throw IllegalStateException("${fn.name}: parameter '${param.name}' must be a TurnContext or AgentScope")
            }
        }

    internal suspend fun invoke(
        instance: Any,
        fn: KFunction<*>,
        args: Map<KParameter, Any?>,
    ): Any? = try {
        // This lets private and internal annotated members be called.
        fn.isAccessible = true
        // Non-null because every entry from `memberFunctions` takes a receiver. A top-level or
        // static function passed here would throw.
        val instanceParam = fn.instanceParameter!!
        val result = fn.callSuspendBy(mapOf(instanceParam to instance) + args)
        // A function declared to return Unit comes back as Unit rather than null, so it is mapped
        // to null. Contributors then treat it like a null result and emit nothing.
        if (result == Unit) null else result
    } catch (e: InvocationTargetException) {
        // This unwraps the reflective wrapper, so callers and `onFailure` handling see the
        // exception the annotated function itself threw.
        throw e.targetException
    }
}
