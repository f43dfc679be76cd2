/*
 * Turns a turn's outputs into validated widgets and merges them back among the other outputs in
 * their original order. Bridged outputs and widget-kind outputs become candidates. Each candidate
 * is checked in turn against the type registry, client support, bounds, empty question fields and
 * the card and question caps, and each drop is reported to onDropped with a reason. The survivors
 * pass through the configured policy stages before merging.
 */
package com.altatix.aiagent.widget

import com.altatix.aiagent.output.OutputPolicy
import com.altatix.aiagent.output.TurnOutput
import com.altatix.aiagent.turn.TurnContext
import com.altatix.aiagent.turn.TurnResult

/** Validates declared widgets as an OutputPolicy stage before rendering. */
internal class WidgetPolicy(
  private val config: Widgets.Config,
) : OutputPolicy {

  override suspend fun apply(
    outputs: List<TurnOutput>,
    turn: TurnContext,
    result: TurnResult,
  ): List<TurnOutput> {
    val supported = config.supported(turn)

    // Bridges registered for an output kind convert that output into a widget;
    // widget outputs validate as-is.
    val candidates = mutableListOf<Pair<Int, Widget>>()
    val others = mutableListOf<Pair<Int, TurnOutput>>()
    outputs.forEachIndexed { index, output ->
      val bridge = config.bridges[output.kind]
      when {
        bridge != null -> {
          // The source output stays in others even when bridging succeeds, so it is merged back
          // beside its widget.
          others.add(index to output)
          // A bridge that throws is treated the same as one returning null.
          val bridged = runCatching { bridge(output, turn) }.getOrNull()
          if (bridged != null) candidates.add(index to bridged)
          else config.onDropped(null, "${output.kind}:not_bridged")
        }
        output.kind == Widgets.OUTPUT_KIND -> {
          val widget = Widgets.decode(output)
          if (widget == null) config.onDropped(null, "malformed")
          else if (config.types[widget.type]?.serverOnly == true) {
            config.onDropped(widget.type, "server_only")
          } else candidates.add(index to widget)
        }
        else -> others.add(index to output)
      }
    }

    val kept = mutableListOf<Pair<Int, Widget>>()
    var cards = 0
    var questions = 0
    // Higher priority goes first, so it claims the caps. The sort is stable, so equal priorities
    // keep output order. Unknown types sort as priority 0 and are dropped below.
    for ((index, widget) in candidates.sortedByDescending { config.types[it.second.type]?.priority ?: 0 }) {
      val type = config.types[widget.type]
      if (type == null) {
        config.onDropped(widget.type, "unknown_type")
        continue
      }
      if (supported != null && widget.type !in supported) {
        config.onDropped(widget.type, "unsupported_by_client")
        continue
      }
      val bounded = runCatching { type.bound(widget) }.getOrNull()
      if (bounded == null) {
        config.onDropped(widget.type, "out_of_bounds")
        continue
      }
      // A question left without fields after bounding is dropped.
      if (type.slot == WidgetSlot.QUESTION && bounded.fields.isEmpty()) {
        config.onDropped(widget.type, "no_fields")
        continue
      }
      when (type.slot) {
        WidgetSlot.CARD -> {
          if (cards < config.maxCards) cards++ else {
            config.onDropped(widget.type, "too_many_cards")
            continue
          }
        }
        WidgetSlot.QUESTION -> {
          if (questions < config.maxQuestions) questions++ else {
            config.onDropped(widget.type, "too_many_questions")
            continue
          }
        }
        WidgetSlot.CHIP -> Unit
      }
      // The version comes from the registered type, not from the decoded widget.
      kept.add(index to bounded.copy(version = type.version))
    }

    // Policy pipeline: stages run in declaration order, each feeding the
    // next.
    var widgets: List<Widget> = kept.sortedBy { it.first }.map { it.second }
    for (stage in config.policies) widgets = stage(widgets, turn)
    // Maps widget id to output index; if two kept widgets share an id, the later index wins.
    val positions = kept.associate { (index, widget) -> widget.id to index }
    val rendered = widgets.map { widget ->
      val output = Widgets.output(widget)
      // Widgets a stage adds with new ids get no source and sort last. For example, with a text
      // output at 0 and kept widget "a" at 1, an added "b" lands after both.
      val position = positions[widget.id] ?: Int.MAX_VALUE
      val source = outputs.getOrNull(positions[widget.id] ?: -1)?.source
      position to output.copy(source = source)
    }

    // The sort is stable, so at an equal index the bridged source output comes before its widget.
    val merged = (others + rendered).sortedBy { it.first }.map { it.second }
    // Only the first output for each kind and id pair is kept.
    return merged.distinctBy { it.kind to it.id }
  }
}
