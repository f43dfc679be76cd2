/*
 * Registers a plugin that installs a [WidgetPolicy], built from its [Config], as the agent's
 * output policy, and offers helpers that move widgets in and out of turn outputs. [output] encodes
 * a widget as a JSON tree with the shared [mapper], and [decode] reads it back with the same
 * mapper, so the two must stay in step. Config collects declared types, per-kind bridges, extra
 * policy stages, a drop listener and a supported-types callback; the policy receives all of them
 * at install.
 */
package com.altatix.aiagent.widget

import com.altatix.aiagent.AgentBuilder
import com.altatix.aiagent.AgentDsl
import com.altatix.aiagent.AgentPlugin
import com.altatix.aiagent.internal.declarative.Declarative
import com.altatix.aiagent.output.TurnOutput
import com.altatix.aiagent.turn.TurnContext
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * The widgets plugin: declared widget types, and the [WidgetPolicy] that validates a turn's
 * widget outputs against them before rendering.
 *
 * ```
 * install(Widgets) {
 *     types(WidgetType("weather"), WidgetType("confirm", slot = WidgetSlot.QUESTION))
 *     onDropped { type, reason -> log(type, reason) }
 * }
 * ```
 */
object Widgets : AgentPlugin<Widgets.Config> {
  /** The [TurnOutput.kind] of a widget output. */
  const val OUTPUT_KIND = "widget"

  override val name = "widgets"

  /** The mapper widget and other plugin payloads are written and read with. */
  val mapper: ObjectMapper = Declarative.defaultMapper()

  override fun createConfig() = Config()

  override fun install(agent: AgentBuilder, config: Config) {
    agent.outputPolicy(WidgetPolicy(config))
  }

  /** The tool tag of a [WidgetTool] of [type]. */
  fun tag(type: String): String = "$OUTPUT_KIND:$type"

  /** [widget] as a turn output of kind [OUTPUT_KIND], keyed by the widget id. */
  fun output(widget: Widget): TurnOutput =
    TurnOutput(kind = OUTPUT_KIND, id = widget.id, data = mapper.valueToTree(widget))

  /** The widget an output carries, or null for any other kind or an undecodable payload. */
  fun decode(output: TurnOutput): Widget? =
    if (output.kind == OUTPUT_KIND) {
      // A payload that does not map to [Widget] becomes null instead of throwing, so a malformed
      // widget output is treated like an output of any other kind.
      runCatching { mapper.treeToValue(output.data, Widget::class.java) }.getOrNull()
    } else {
      null
    }

  @AgentDsl
  class Config {
    /** Upper bound on card widgets kept per turn. */
    var maxCards: Int = 3

    /** Upper bound on question widgets kept per turn. */
    var maxQuestions: Int = 1

    /**
     * A LinkedHashMap keyed by type name: iteration follows first declaration, and a redeclared
     * name takes the new value but keeps its original position.
     */
    internal val types = LinkedHashMap<String, WidgetType>()
    /**
     * One bridge per output kind; a second bridge for the same kind replaces the first.
     */
    internal val bridges = LinkedHashMap<String, (TurnOutput, TurnContext) -> Widget?>()
    /**
     * Every call to policy appends, so stages accumulate rather than replace one another.
     */
    internal val policies = ArrayList<(List<Widget>, TurnContext) -> List<Widget>>()
    /**
     * By default drops are ignored, and the supported callback returns null, which restricts no
     * type.
     */
    internal var onDropped: (type: String?, reason: String) -> Unit = { _, _ -> }
    internal var supported: (TurnContext) -> Set<String>? = { null }

    /** Declares widget types; a later type of the same name replaces the earlier. */
    fun types(vararg types: WidgetType) {
      for (type in types) this.types[type.name] = type
    }

    /** Converts outputs of [kind] into a widget; null drops the output's widget. */
    fun bridge(kind: String, block: (TurnOutput, TurnContext) -> Widget?) {
      bridges[kind] = block
    }

    /** A stage run over the kept widgets, in declaration order. */
    fun policy(block: (List<Widget>, TurnContext) -> List<Widget>) {
      policies += block
    }

    /** Told of every dropped widget: its type, when known, and the reason. */
    fun onDropped(block: (type: String?, reason: String) -> Unit) {
      onDropped = block
    }

    /** The widget types the turn's client renders; null puts no restriction. */
    fun supported(block: (TurnContext) -> Set<String>?) {
      supported = block
    }
  }
}
