/*
 * Passes a nullable String straight to the view's setProtocolMode method.
 */
package expo.modules.faithionarynoteeditor

internal object SetProtocolMode : Function2<PrirebexNoteEditorView, String?, Unit> {
  override fun invoke(view: PrirebexNoteEditorView, value: String?) {
    view.setProtocolMode(value)
  }
}
