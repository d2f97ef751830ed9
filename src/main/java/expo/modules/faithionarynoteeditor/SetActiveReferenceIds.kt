/*
 * Forwards a nullable list of String ids straight to the view's setActiveReferenceIds.
 */
package expo.modules.faithionarynoteeditor

internal object SetActiveReferenceIds : Function2<PrirebexNoteEditorView, List<String>?, Unit> {
  override fun invoke(view: PrirebexNoteEditorView, value: List<String>?) {
    view.setActiveReferenceIds(value)
  }
}
