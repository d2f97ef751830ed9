@file:JvmName("PrirebexNoteEditorDurableJournalKt")

package expo.modules.faithionarynoteeditor

/**
 * Persists the mutation to the durable journal; returns null when nothing changed or no document is open.
 */
fun PrirebexNoteEditorView.persistDurableSnapshot(
  before: String,
  after: String,
  baseDocumentRevision: Int,
  rangeStartUtf16: Int,
  rangeEndUtf16: Int,
  replacementText: String,
  selectionStartUtf16: Int,
  selectionEndUtf16: Int,
  compositionPhase: String,
  bufferHashAfter: String,
): Map<String, Any>? {
  // Unchanged text and a blank document identity skip the journal entirely. The base hash is taken
  // from the text before the edit.
  if (before == after || currentDocumentIdentity.isBlank()) return null
  // Also returns null when every write attempt fails.
  return PrirebexNoteEditorDurableJournal.persist(
    context,
    currentDocumentIdentity,
    baseDocumentRevision,
    bufferHash(before),
    rangeStartUtf16,
    rangeEndUtf16,
    replacementText,
    before,
    after,
    selectionStartUtf16,
    selectionEndUtf16,
    compositionPhase,
    bufferHashAfter,
  )
}

/**
 * Reads by the given identity, which need not be the currently open document.
 */
fun PrirebexNoteEditorView.readDurableSnapshots(documentIdentity: String): List<Map<String, Any>> {
  return PrirebexNoteEditorDurableJournal.read(context, documentIdentity)
}

fun PrirebexNoteEditorView.acknowledgeDurableOperation(
  documentIdentity: String,
  operationId: String,
): Boolean {
  /**
   * Acknowledgement is scoped by the caller's document and operation identity.
   */
  return PrirebexNoteEditorDurableJournal.acknowledge(context, documentIdentity, operationId)
}
