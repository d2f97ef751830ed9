/*
 * Plain object carrying an id and a reference string, implementing no span interface itself.
 */
package expo.modules.faithionarynoteeditor

internal class ReferenceSpan(
  val id: String,
  val reference: String,
)
