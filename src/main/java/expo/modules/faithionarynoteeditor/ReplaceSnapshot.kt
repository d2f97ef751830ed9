package expo.modules.faithionarynoteeditor

/**
 * Expects the view, a string, two numbers and an optional map, in that order.
 */
internal object ReplaceSnapshot : kotlin.Function1<Array<Any?>, Unit> {
  override fun invoke(p1: Array<Any?>) {
    // A short array throws ArrayIndexOutOfBoundsException; a wrong element type throws
    // ClassCastException.
    (p1[0] as PrirebexNoteEditorView).replaceSnapshot(
      p1[1] as String,
      (p1[2] as Number).toInt(),
      (p1[3] as Number).toInt(),
      p1[4] as Map<String, Any?>?
    )
  }
}
