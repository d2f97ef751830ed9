/*
 * Calls replaceSnapshot on the view in slot 0, narrowing slots 2 and 3 from any Number to Int.
 */
package expo.modules.faithionarynoteeditor

internal object ReplaceSnapshot : Function1<Array<Any?>, Unit> {
  override fun invoke(args: Array<Any?>) {
    (args[0] as PrirebexNoteEditorView).replaceSnapshot(
      args[1] as String,
      (args[2] as Number).toInt(),
      (args[3] as Number).toInt(),
      args[4] as Map<String, Any?>?
    )
  }
}
