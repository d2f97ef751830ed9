/*
 * Passes a nullable String straight to the view's setDocumentIdentity method.
 */
package expo.modules.faithionarynoteeditor

internal object SetDocumentIdentity : Function2<PrirebexNoteEditorView, String?, Unit> {
  override fun invoke(view: PrirebexNoteEditorView, value: String?) {
    view.setDocumentIdentity(value)
  }
}
