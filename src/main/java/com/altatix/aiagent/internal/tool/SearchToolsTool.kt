/*
 * Defines the one tool the model can call to ask for more tools. Its schema takes a single
 * required string query, and its spec description tells the model when to call it and that found
 * tools only become usable on its next step. Its execute throws if ever invoked.
 */
package com.altatix.aiagent.internal.tool

import com.altatix.aiagent.tool.AgentTool
import com.altatix.aiagent.tool.ToolContext
import com.altatix.aiagent.tool.ToolEffect
import com.altatix.aiagent.tool.ToolResult
import com.altatix.aiagent.tool.ToolSpec

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema

/**
 * The model-facing tool for finding further tools. [execute] is never called:
 * the runtime answers calls to this tool itself.
 */
public object SearchToolsTool : AgentTool {
    public const val NAME: String = "search_tools"

    /**
     * The query property is the only field and is marked required, so a call without it does not
     * match the schema.
     */
    private val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addProperty(
            "query",
            JsonStringSchema.builder()
                .description("What the next step must do, in your own words")
                .build(),
        ).required("query")
        .build()

    override val spec: ToolSpec = ToolSpec(
        name = NAME,
        description = "Find tools you were not shown, when the next step of this request " +
            "needs one. Say in query what that step must do (\"replace one meal in the " +
            "weekly plan\", \"refund the order\"). The tools found are available from " +
            "your next step; call them then, and do not tell the user you cannot do " +
            "something before searching for a tool.",
        parameters = schema,
        effect = ToolEffect.STATEFUL_READ,
    )

    /**
     * error() throws IllegalStateException naming the tool, so a call that reaches here fails
     * instead of returning a result.
     */
    override suspend fun execute(context: ToolContext): ToolResult = error("$NAME is run by the runtime")
}
