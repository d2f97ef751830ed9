/*
 * Passes a nullable Int straight to the view's setDocumentRevision method.
 */
package expo.modules.faithionarynoteeditor

internal object SetDocumentRevision : Function2<PrirebexNoteEditorView, Int?, Unit> {
  override fun invoke(view: PrirebexNoteEditorView, value: Int?) {
    view.setDocumentRevision(value)
  }
}
