/*
 * Holds the settings that the agent's runtime steps share: the model router and parameters, the
 * tool registry and skill catalog, the conversation and receipt stores, optional compaction, guard
 * and admission hooks, the turn limits, and fixed reply texts. Every property is a val. The image
 * history policy is the one value derived here, once at construction, from the attachment options
 * and the router.
 */
package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.attachment.AttachmentOptions
import com.altatix.aiagent.attachment.ImageHistory
import com.altatix.aiagent.document.DocumentOptions
import com.altatix.aiagent.guard.InjectionGuard
import com.altatix.aiagent.internal.attachment.MediaIntake
import com.altatix.aiagent.internal.compaction.Compactor
import com.altatix.aiagent.internal.tool.ToolRegistry
import com.altatix.aiagent.model.ModelParameters
import com.altatix.aiagent.model.ModelRouter
import com.altatix.aiagent.output.OutputPolicy
import com.altatix.aiagent.output.TurnFinisher
import com.altatix.aiagent.prompt.ContextContributor
import com.altatix.aiagent.prompt.PromptContributor
import com.altatix.aiagent.skill.SkillCatalog
import com.altatix.aiagent.skill.SkillSelector
import com.altatix.aiagent.store.ConversationStore
import com.altatix.aiagent.store.ReceiptStore
import com.altatix.aiagent.telemetry.ContentCapture
import com.altatix.aiagent.tool.ToolAdmission
import com.altatix.aiagent.tool.ToolResultHistoryPolicy
import com.altatix.aiagent.tool.ToolSelector
import com.altatix.aiagent.tool.ToolVisibility
import com.altatix.aiagent.turn.AgentLimits
import com.altatix.aiagent.turn.ResponseInterceptor
import com.altatix.aiagent.turn.TurnAdmission
import com.altatix.aiagent.turn.TurnEnricher

import java.time.Clock

import kotlinx.coroutines.CoroutineScope

/**
 * stoppedText has a default but the quotaExhaustedText after it has none, so a caller that keeps
 * the default stoppedText must pass quotaExhaustedText and every later argument by name. The
 * nullable settings (compactor, compactionScope, guard, turnAdmission, toolSelector, toolSearch)
 * may be left null, and the list-valued hooks after quotaExhaustedText default to empty.
 * imageHistory is resolved in the initializer from attachments and router, and both are vals, so
 * it is never recomputed after construction.
 */
internal class AgentConfig(
    val name: String,
    val instructions: String,
    val router: ModelRouter,
    val parameters: ModelParameters,
    val tools: ToolRegistry,
    val catalog: SkillCatalog,
    val skillSelector: SkillSelector,
    val promptContributors: List<PromptContributor>,
    val contextContributors: List<ContextContributor>,
    val conversations: ConversationStore,
    val receipts: ReceiptStore,
    val compactor: Compactor?,
    val compactionScope: CoroutineScope?,
    val guard: InjectionGuard?,
    val toolAdmissions: List<ToolAdmission>,
    val turnAdmission: TurnAdmission?,
    val interceptors: List<ResponseInterceptor>,
    val limits: AgentLimits,
    val historyPolicy: ToolResultHistoryPolicy,
    val events: AgentEvents,
    val clock: Clock,
    val emptyResponseText: String,
    val stoppedText: String = "Stopped by user.",
    val quotaExhaustedText: String,
    val enrichers: List<TurnEnricher> = emptyList(),
    val toolVisibility: List<ToolVisibility> = emptyList(),
    val outputPolicies: List<OutputPolicy> = emptyList(),
    val finishers: List<TurnFinisher> = emptyList(),
    val toolSelector: ToolSelector? = null,
    val capture: ContentCapture = ContentCapture.NONE,
    val documents: DocumentOptions = DocumentOptions(),
    val attachments: AttachmentOptions = AttachmentOptions(),
    val toolSearch: ToolSearchSettings? = null,
) {
    /** Image history policy resolved from the attachment options and the model router. */
    val imageHistory: ImageHistory = MediaIntake.resolve(attachments, router)
}
