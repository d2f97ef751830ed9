/*
 * Passes a nullable String straight to the view's setFontFamily method.
 */
package expo.modules.faithionarynoteeditor

internal object SetFontFamily : Function2<PrirebexNoteEditorView, String?, Unit> {
  override fun invoke(view: PrirebexNoteEditorView, value: String?) {
    view.setFontFamily(value)
  }
}
