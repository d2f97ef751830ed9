/*
 * Passes a nullable Double straight to the view's setFontSize.
 */
package expo.modules.faithionarynoteeditor

internal object SetFontSize : Function2<PrirebexNoteEditorView, Double?, Unit> {
  override fun invoke(view: PrirebexNoteEditorView, value: Double?) {
    view.setFontSize(value)
  }
}
