/*
 * Calls requestSnapshot on the view in slot 0, passing the optional map from slot 1.
 */
package expo.modules.faithionarynoteeditor

internal object RequestSnapshot : Function1<Array<Any?>, Unit> {
  override fun invoke(args: Array<Any?>) {
    (args[0] as PrirebexNoteEditorView).requestSnapshot(
      args[1] as Map<String, Any?>?
    )
  }
}
