package expo.modules.faithionarynoteeditor

/**
 * Expects the view and an optional map; a null map passes through.
 */
internal object RequestSnapshot : kotlin.Function1<Array<Any?>, Unit> {
  override fun invoke(p1: Array<Any?>) {
    (p1[0] as PrirebexNoteEditorView).requestSnapshot(
      p1[1] as Map<String, Any?>?
    )
  }
}
