/*
 * Holds one skill definition together with its list of agent tools.
 */
package com.altatix.aiagent.internal.declarative

import com.altatix.aiagent.skill.SkillDefinition
import com.altatix.aiagent.tool.AgentTool

internal data class DeclaredSkill(val definition: SkillDefinition, val tools: List<AgentTool>)
