package expo.modules.faithionarynoteeditor

/**
 * Data class: a block's offsets, where its content starts and ends after any prefix, and its type.
 */
internal data class BlockRange(
  val id: String,
  val start: Int,
  val end: Int,
  val contentStart: Int,
  val contentEnd: Int,
  val type: String,
  val indent: Int,
  val checked: Boolean,
)
