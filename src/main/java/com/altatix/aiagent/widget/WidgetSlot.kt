package com.altatix.aiagent.widget

/** Slot a widget occupies; cards and questions are capped per turn, chips are not. */
enum class WidgetSlot {
  CARD,

  QUESTION,

  /**
   * Chips have no per-turn count, so any number can be kept.
   */
  CHIP,
}
