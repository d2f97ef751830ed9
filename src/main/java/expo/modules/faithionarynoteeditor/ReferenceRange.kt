/*
 * Value of an id, start and end offsets, a reference string and a state.
 */
package expo.modules.faithionarynoteeditor

internal data class ReferenceRange(
  val id: String,
  val start: Int,
  val end: Int,
  val reference: String,
  val state: String,
)
