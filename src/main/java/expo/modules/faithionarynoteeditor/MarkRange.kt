/*
 * Value holding start and end offsets together with a type string.
 */
package expo.modules.faithionarynoteeditor

internal data class MarkRange(
  val start: Int,
  val end: Int,
  val type: String,
)
