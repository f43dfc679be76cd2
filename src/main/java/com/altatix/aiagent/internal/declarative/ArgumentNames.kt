package com.altatix.aiagent.internal.declarative

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonSchemaElement

/** Match model-sent names to schema names, allowing case and `_`/`-` differences. */
internal object ArgumentNames {
    /**
     * Read the arguments as their schema describes them, without changing their meaning.
     *
     * Recurses into plain objects and arrays, matching names and descending into values whose
     * shape is known; anything with no matchable object shape is returned untouched.
     */
    fun match(arguments: JsonNode, schema: JsonSchemaElement?, path: String = ""): JsonNode =
        if (schema is JsonObjectSchema && schema.additionalProperties() != true && arguments is ObjectNode) {
            // Name matching applies only when extra properties are not allowed. With them allowed,
            // unknown names would wrongly throw, so the object passes through unchanged.
            matchObject(arguments, schema, path)
        } else if (schema is JsonArraySchema && arguments is ArrayNode) {
            arguments.arrayNode().also { items ->
                arguments.forEachIndexed { index, item -> items.add(match(item, schema.items(), "$path[$index]")) }
            }
        } else {
            arguments
        }

    private fun matchObject(arguments: ObjectNode, schema: JsonObjectSchema, path: String): ObjectNode {
        val names = schema.properties().keys
        val matched = arguments.objectNode()
        // keeps its first spelling; a second one with the same value is a duplicate and dropped
        val setBy = mutableMapOf<String, String>()
        arguments.properties().forEach { (key, value) ->
            val name = resolve(key, names, path) ?: throw MismatchedArgumentException(
                "Unknown argument '${join(path, key)}'. Expected: ${names.joinToString()}",
            )
            // Matching the nested value before the duplicate check means the comparison sees
            // matched names. {"a":{"X":1}} and {"A":{"x":1}} are equal once matched.
            val bound = match(value, schema.properties()[name], join(path, name))
            when (val earlier = setBy.putIfAbsent(name, key)) {
                null -> matched.set<JsonNode>(name, bound)
                else -> if (matched[name] != bound) {
                    throw MismatchedArgumentException(
                        "Arguments '${join(path, earlier)}' and '${join(path, key)}' both set '$name' with " +
                            "different values. Send it once.",
                    )
                }
            }
        }
        return matched
    }

    private fun resolve(key: String, names: Set<String>, path: String): String? {
        // An exact name wins before normalizing. "user_id" stays itself even when "userId"
        // normalizes the same way.
        if (key in names) return key
        val candidates = names.filter { normalize(it) == normalize(key) }
        // Two schema names that fold to the same form are ambiguous, so the call throws rather
        // than picking one.
        if (candidates.size > 1) throw MismatchedArgumentException(
            "Argument '${join(path, key)}' could mean ${candidates.joinToString(" or ") { "'$it'" }}. " +
                "Use the exact name.",
        )
        return candidates.singleOrNull()
    }

    /**
     * "User-Id" and "user_id" both become "userid".
     */
    private fun normalize(name: String): String = name.lowercase().filterNot { it == '_' || it == '-' }

    private fun join(path: String, key: String) = if (path.isEmpty()) key else "$path.$key"
}
