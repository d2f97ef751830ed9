package expo.modules.faithionarynoteeditor

/**
 * Expects the view, two numbers and an optional map, in that order.
 */
internal object SetSelection : kotlin.Function1<Array<Any?>, Unit> {
  override fun invoke(p1: Array<Any?>) {
    // toInt truncates toward zero, so 3.9 becomes 3; only Map itself is checked at runtime.
    (p1[0] as PrirebexNoteEditorView).setSelection(
      (p1[1] as Number).toInt(),
      (p1[2] as Number).toInt(),
      p1[3] as Map<String, Any?>?
    )
  }
}
