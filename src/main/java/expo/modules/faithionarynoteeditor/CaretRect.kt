package expo.modules.faithionarynoteeditor

/**
 * Data class: the caret's box in dp; equal boxes are not reported again.
 */
internal data class CaretRect(
  val x: Float,
  val y: Float,
  val width: Float,
  val height: Float,
)
