/*
 * Value pairing a delete position and its deleted text with a selection range.
 */
package expo.modules.faithionarynoteeditor

internal data class PendingReferenceRestore(
  val deletePosition: Int,
  val deletedText: String,
  val selectStart: Int,
  val selectEnd: Int,
)
