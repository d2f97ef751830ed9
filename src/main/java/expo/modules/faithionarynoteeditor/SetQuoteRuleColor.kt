package expo.modules.faithionarynoteeditor

/**
 * Setter for the `quoteRuleColor` view prop.
 */
internal object SetQuoteRuleColor : Function2<PrirebexNoteEditorView, Int?, Unit> {
  /**
   * A null value is handed to the view setter as is, with no default applied.
   */
  override fun invoke(view: PrirebexNoteEditorView, value: Int?) {
    view.setQuoteRuleColor(value)
  }
}
