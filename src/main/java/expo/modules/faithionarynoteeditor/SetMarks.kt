/*
 * Passes a nullable list of String-keyed maps straight to the view's setMarks.
 */
package expo.modules.faithionarynoteeditor

internal object SetMarks : Function2<PrirebexNoteEditorView, List<Map<String, Any?>>?, Unit> {
  override fun invoke(view: PrirebexNoteEditorView, value: List<Map<String, Any?>>?) {
    view.setMarks(value)
  }
}
