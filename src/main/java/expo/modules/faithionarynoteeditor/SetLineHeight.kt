/*
 * Passes a nullable Double straight to the view's setLineHeight method.
 */
package expo.modules.faithionarynoteeditor

internal object SetLineHeight : Function2<PrirebexNoteEditorView, Double?, Unit> {
  override fun invoke(view: PrirebexNoteEditorView, value: Double?) {
    view.setLineHeight(value)
  }
}
