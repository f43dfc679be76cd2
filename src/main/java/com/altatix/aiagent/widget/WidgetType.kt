package com.altatix.aiagent.widget

/**
 * The declaration of a widget type.
 * ```
 * val cart = WidgetType(name = "cart", dataKeys = listOf("items"), replyFields = listOf("cartId"))
 * ```
 */
class WidgetType(
  /** The type id; must match [NAME]. */
  val name: String,
  /** Contract version; must be at least 1. */
  val version: Int = 1,
  val slot: WidgetSlot = WidgetSlot.CARD,
  val serverFilled: Boolean = true,
  val serverOnly: Boolean = false,
  val priority: Int = 0,
  val dataKeys: List<String> = emptyList(),
  val replyFields: List<String> = emptyList(),
  val defaultActions: List<String> = emptyList(),
  val description: String = "",
  /** Maps a widget of this type to another widget; identity by default. */
  val bound: (Widget) -> Widget = { it },
) {
  /** The declaration view of this type. */
  fun spec(): WidgetSpec = WidgetSpec(
    type = name,
    version = version,
    slot = slot,
    serverFilled = serverFilled,
    serverOnly = serverOnly,
    dataKeys = dataKeys,
    replyFields = replyFields,
    defaultActions = defaultActions,
    description = description,
  )

  // Gives only name and version, for example "WidgetType(cart v1)".
  override fun toString(): String = "WidgetType($name v$version)"

  // A bad name or version throws IllegalArgumentException from the constructor, so no invalid type
  // is ever built.
  init {
    require(NAME.matches(name)) { "Widget type '$name' must match ${NAME.pattern}" }
    require(version >= 1) { "Widget type '$name': version must be at least 1" }
  }

  private companion object {
    /**
     * matches() must cover the whole name, so an empty name, a name over 64 characters, or one
     * with spaces or slashes is rejected.
     */
    val NAME = Regex("[A-Za-z0-9_.-]{1,64}")
  }
}
