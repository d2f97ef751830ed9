package expo.modules.faithionarynoteeditor

/**
 * Data class: before[start, end) is replaced by replacement.
 */
internal data class ConfirmedDelta(
  val start: Int,
  val end: Int,
  val replacement: String,
)
