/*
 * Calls setSelection on the view in slot 0, narrowing slots 1 and 2 from Number to Int.
 */
package expo.modules.faithionarynoteeditor

internal object SetSelection : Function1<Array<Any?>, Unit> {
  override fun invoke(args: Array<Any?>) {
    (args[0] as PrirebexNoteEditorView).setSelection(
      (args[1] as Number).toInt(),
      (args[2] as Number).toInt(),
      args[3] as Map<String, Any?>?
    )
  }
}
