package expo.modules.faithionarynoteeditor

/**
 * Data class: a spacer's offsets and its height in dp.
 */
internal data class SpacerRange(
  val id: String,
  val start: Int,
  val end: Int,
  val heightDp: Float,
)
