package com.altatix.aiagent.internal.declarative

import com.altatix.aiagent.tool.Param
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonBooleanSchema
import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonIntegerSchema
import dev.langchain4j.model.chat.request.json.JsonNumberSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonSchemaElement
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import java.lang.reflect.Modifier
import java.math.BigInteger
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection
import kotlin.reflect.full.createType
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.jvmErasure

/**
 * Derives a tool parameter's JSON schema from its Kotlin type: every position is a KType, erased with
 * [KType.jvmErasure], and the resulting KClass is classified.
 *
 * Java reflection is used only on an already-classified KClass: property discovery delegates to
 * Jackson's [ObjectMapper], primitive/array checks read `java.isPrimitive` / `java.isArray` off
 * `KClass.java`, record components come from `getRecordComponents`, and enum values come from
 * `enumConstants`. Recursion into object types is bounded by [MAX_DEPTH].
 */
class Schemas(private val mapper: ObjectMapper) {

    fun of(type: KType, description: String? = null, depth: Int = 0): JsonSchemaElement {
        val kind: KClass<*> = type.jvmErasure
        return when {
            kind == Boolean::class -> JsonBooleanSchema.builder().description(description).build()

            // Tested before the Number branch because these integer types are also Number
            // subclasses.
            kind in INTEGERS -> JsonIntegerSchema.builder().description(description).build()

            // Remaining numbers, such as Double, Float and BigDecimal, are described as
            // non-integer numbers.
            kind.isSubclassOf(Number::class) -> JsonNumberSchema.builder().description(description).build()

            kind.java.isEnum ->
                JsonEnumSchema
                    .builder()
                    .description(description)
                    .enumValues(enumValues(kind.java))
                    .build()

            // Must precede the generic array branch: a primitive array also passes isArray but has
            // no type argument, so it would fall back to string items. Boxing the component lets
            // it reuse the scalar branches, e.g. IntArray gives an array of integers.
            kind.java.let { it.isArray && it.componentType.isPrimitive } ->
                JsonArraySchema
                    .builder()
                    .description(description)
                    .items(
                        of(
                            kind.java.componentType.kotlin.javaObjectType.kotlin
                                .createType(),
                            depth = depth + 1,
                        ),
                    ).build()

            // A raw or star-projected collection has no argument type, so its items default to a
            // plain string schema.
            kind.isSubclassOf(Collection::class) || kind.java.isArray ->
                JsonArraySchema
                    .builder()
                    .description(description)
                    .items(type.arguments.firstOrNull()?.type?.let { of(it, depth = depth + 1) } ?: JsonStringSchema.builder().build())
                    .build()

            kind.isSubclassOf(Map::class) || kind.isSubclassOf(JsonNode::class) || kind == Any::class ->
                JsonObjectSchema
                    .builder()
                    .description(description)
                    .additionalProperties(true)
                    .build()

            // Checked after the number, enum, collection and map branches, because those types
            // also live in `java.` or `kotlin.` packages and would otherwise be flattened to
            // strings.
            kind == String::class || kind == Char::class || isPlatformType(kind) -> JsonStringSchema.builder().description(description).build()

            // Only object positions are capped. Scalars, enums and containers below this depth are
            // still described exactly.
            depth >= MAX_DEPTH -> JsonObjectSchema.builder().description(description).additionalProperties(true).build()

            else -> objectOf(kind, description, depth)
        }
    }

    private fun objectOf(
        kind: KClass<*>,
        description: String?,
        depth: Int,
    ): JsonSchemaElement {
        // Interfaces and abstract (including sealed) classes cannot be instantiated to bind arguments,
        // so they are rejected instead of being described as an object.
        val java = kind.java
        // `require` throws IllegalArgumentException, the same failure type as the unsupported-bean
        // case below.
        require(!java.isInterface && !Modifier.isAbstract(java.modifiers)) {
            "Tool parameter type ${java.name} is an interface, abstract or sealed class: " +
                "arguments cannot be bound to it. Use a concrete class."
        }
        val builder = JsonObjectSchema.builder().description(description)
        val required = mutableListOf<String>()
        val properties: List<BeanPropertyDefinition> = properties(java)
        // Kotlin-first: walk primary-constructor KParameters when the class carries `@Metadata`.
        val constructor = if (java.isAnnotationPresent(Metadata::class.java)) kind.primaryConstructor else null
        // A Java class, or a Kotlin class without a primary constructor, takes the record or bean
        // path below.
        if (constructor != null) {
            for (param in constructor.parameters) {
                // Parameters without a name cannot map to a JSON property and are skipped.
                val name = param.name ?: continue
                // Uses Jackson's renamed property, for example from `@JsonProperty`, so the schema
                // key matches what the mapper binds.
                val prop = externalName(properties, name)
                builder.addProperty(prop, of(param.type, param.findAnnotation<Param>()?.description?.takeIf(String::isNotEmpty), depth + 1))
                // Required only when it must be supplied: no default and non-nullable.
                if (!param.isOptional && !param.type.isMarkedNullable) required += prop
            }
            return builder.required(required).build()
        }
        // A Java record is described from its components; `mapper.constructType(c.genericType)` bridges
        // each component's Java generic type to the Jackson `JavaType` that `kotlinType` needs.
        if (java.isRecord) {
            for (component in java.recordComponents) {
                val prop = externalName(properties, component.name)
                builder.addProperty(prop, of(kotlinType(mapper.constructType(component.genericType)), depth = depth + 1))
                // A primitive component cannot be omitted, so it is required; other components stay optional.
                if (component.type.isPrimitive) required += prop
            }
            return builder.required(required).build()
        }
        // Java / plain class: emit the properties Jackson can deserialize. "No settable properties" is
        // rejected, not emitted as an empty schema.
        val deserializable = properties.filter { it.couldDeserialize() }
        if (deserializable.isEmpty()) {
            // A class with a one-arg String constructor or static valueOf(String) is supplied as a single
            // string, so a string schema matches the arguments it accepts.
            if (fromString(java)) return JsonStringSchema.builder().description(description).build()
            throw IllegalArgumentException(
                "Cannot describe tool parameter type ${java.name}: it has no settable properties " +
                    "and cannot be created from a string. Use a data class, a record, or a bean with setters.",
            )
        }
        for (p in deserializable) {
            // Bean properties are never marked required, so `required` stays empty here.
            builder.addProperty(p.name, of(kotlinType(p.primaryType), depth = depth + 1))
        }
        return builder.required(required).build()
    }

    /** Jackson bean-property discovery (constructor + setter + field) for the given class. */
    private fun properties(java: Class<*>): List<BeanPropertyDefinition> =
        mapper.deserializationConfig
            .introspect(mapper.constructType(java))
            .findProperties()

    private fun enumValues(java: Class<*>): List<String> {
        // Follows the mapper's own enum reading, so the advertised values are the ones it accepts.
        val toStr = mapper.deserializationConfig.isEnabled(DeserializationFeature.READ_ENUMS_USING_TO_STRING)
        return java.enumConstants.map { element ->
            val enumConstant = element as Enum<*>
            // A non-empty `@JsonProperty` value on an enum constant is its wire value, so the schema
            // advertises it instead of the name/toString.
            java.getField(enumConstant.name)
                .getAnnotation(JsonProperty::class.java)
                ?.value
                ?.takeIf(String::isNotEmpty)
                ?: if (toStr) enumConstant.toString() else enumConstant.name
        }
    }

    /** Primitives and `java.` / `javax.` / `kotlin.` classes are described as strings. */
    private fun isPlatformType(kind: KClass<*>): Boolean {
        val name = kind.java.name
        return when {
            kind.java.isPrimitive -> true
            name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("kotlin.") -> true
            else -> false
        }
    }

    /**
     * True when the type can be created from a single string: a one-arg `String` constructor, or a
     * static `valueOf(String)`.
     */
    private fun fromString(java: Class<*>): Boolean {
        val stringOnly = arrayOf<Class<*>>(String::class.java)
        // Only public constructors are seen here, and `methods` lists only public methods,
        // including inherited ones.
        if (java.constructors.any { it.parameterTypes.contentEquals(stringOnly) }) return true
        return java.methods.any {
            Modifier.isStatic(it.modifiers) && it.name == "valueOf" && it.parameterTypes.contentEquals(stringOnly)
        }
    }

    private fun kotlinType(type: JavaType): KType {
        // A primitive raw class is boxed, e.g. `int` becomes Int, so `of` classifies it like the
        // boxed type.
        val raw: KClass<*> = type.rawClass.let { if (it.isPrimitive) it.kotlin.javaObjectType.kotlin else it.kotlin }
        val arguments =
            if (type.isArrayType && !type.contentType.isPrimitive) {
                listOf(KTypeProjection.invariant(kotlinType(type.contentType)))
            } else {
                // `createType` needs exactly one projection per type parameter. A type parameter
                // Jackson cannot resolve becomes a star, which `of` turns into string items.
                raw.typeParameters.indices.map { index ->
                    type.containedType(index)?.let { KTypeProjection.invariant(kotlinType(it)) }
                        ?: KTypeProjection.STAR
                }
            }
        return raw.createType(arguments)
    }

    /**
     * The external (serialized) property name for the internal name [param], or [param] itself when
     * Jackson knows no property with that internal name.
     */
    private fun externalName(
        properties: List<BeanPropertyDefinition>,
        param: String,
    ): String = properties.firstOrNull { it.internalName == param }?.name ?: param

    private companion object {
        /**
         * Depth cap for the recursive schema walk of object graphs (object-in-object,
         * collection-of-object). Past it an object position emits an open `{}` schema.
         */
        const val MAX_DEPTH = 6

        /**
         * BigInteger counts as an integer. BigDecimal is deliberately absent and becomes a number.
         */
        val INTEGERS: Set<KClass<*>> = setOf(Int::class, Long::class, Short::class, Byte::class, BigInteger::class)
    }
}
