package com.altatix.aiagent.internal.skill

import com.altatix.aiagent.skill.SkillDefinition
import com.altatix.aiagent.tool.AgentTool

internal class AgentSurface(
  val revision: String,
  val activeSkills: List<SkillDefinition>,
  val inactiveSkills: List<SkillDefinition>,
  /** Tools offered in full this round. */
  val tools: List<AgentTool>,
  /** Canonical names of tools not offered in full this round. */
  val searchable: List<String> = emptyList(),
  /** Tool instances not offered this round; [offers] still accepts their names. */
  val deferred: List<AgentTool> = emptyList(),
) {
  /**
   * Deferred tools are included so offers accepts them; searchable names are not added.
   */
  private val toolNames: Set<String> = (tools + deferred).map { it.spec.name }.toSet()

  /**
   * Exact match on the canonical name.
   */
  fun offers(canonicalToolName: String): Boolean = toolNames.contains(canonicalToolName)
}
