package expo.modules.faithionarynoteeditor

/**
 * Data class: a block type's font size, fixed line height (null for none) and Typeface style.
 */
internal data class BlockTypography(
  val fontSizeSp: Float,
  val lineHeightSp: Float?,
  val textStyle: Int,
)
