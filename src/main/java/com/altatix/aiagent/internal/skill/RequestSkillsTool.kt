/*
 * Provides a tool that takes a list of skill ids from the model and checks each against the
 * catalog. It returns the known ids as skills to activate and names any unknown ones in its text.
 * It fails, listing every catalog id, when no requested id is known.
 */
package com.altatix.aiagent.internal.skill

import com.altatix.aiagent.skill.SkillCatalog
import com.altatix.aiagent.tool.AgentTool
import com.altatix.aiagent.tool.ToolContext
import com.altatix.aiagent.tool.ToolEffect
import com.altatix.aiagent.tool.ToolResult
import com.altatix.aiagent.tool.ToolSpec
import com.altatix.aiagent.tool.ToolStatus

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema

/**
 * The `request_skills` tool: the model asks to load skills by id. Known ids are returned for
 * activation from the next step; unknown ids are reported back.
 */
internal class RequestSkillsTool(private val catalog: SkillCatalog) : AgentTool {
  override val spec: ToolSpec =
    ToolSpec(
      name = NAME,
      description =
        "Load additional skills (their instructions and tools) for the next step. Pass the " +
          "ids of the skills you need from the skill catalog.",
      parameters =
        JsonObjectSchema.builder()
          .addProperty(
            "skills",
            JsonArraySchema.builder()
              .description("Skill ids to load")
              .items(JsonStringSchema.builder().build())
              .build(),
          )
          .required("skills")
          .build(),
      effect = ToolEffect.STATEFUL_READ,
    )

  override suspend fun execute(context: ToolContext): ToolResult {
    // A missing skills argument yields an empty list. Items whose asText(null) gives null are
    // dropped, and duplicates collapse.
    val requested = context.arguments.path("skills").mapNotNull { it.asText(null) }.distinct()
    val known = requested.filter { catalog.find(it) != null }
    // Request order is kept. For example, [x, a] with only a known gives known [a] and unknown
    // [x].
    val unknown = requested - known.toSet()
    if (known.isEmpty()) {
      // With nothing requested, the message reads "No such skill: (none requested)." followed by
      // the available ids.
      return ToolResult.failed(
        "No such skill: ${unknown.joinToString().ifEmpty { "(none requested)" }}. " +
          "Available: ${catalog.all().joinToString { it.id }}",
      )
    }
    val unknownNote = if (unknown.isEmpty()) "" else " Unknown ids ignored: ${unknown.joinToString()}."
    val acknowledgement =
      "Loaded: ${known.joinToString()}. Their instructions and tools are available from your " +
        "next step; do not call them in this one.$unknownNote"
    // Only known ids go to activateSkills; the text tells the model not to call their tools in
    // this step.
    return ToolResult(status = ToolStatus.SUCCESS, content = acknowledgement, activateSkills = known)
  }

  companion object {
    const val NAME = "request_skills"
  }
}
