/*
 * Checks the editing side of the view through EditorHarness: how typing is reported in each
 * protocol mode, how edits are journalled per document, how selections are reported and commands
 * acknowledged, and how Enter, submit, guarded input, composition and telemetry behave. Most tests
 * start from a shadow-mode editor for session s1 with the caret at the end. Events are compared by
 * name and payload in arrival order.
 */
package expo.modules.faithionarynoteeditor

import android.content.pm.ApplicationInfo
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditingJobsTest {
  /**
   * Builds a command for session s1; extra pairs add fields such as baseDocumentRevision or
   * selectionIntentId. A null id still sends the key, and the tests expect no acknowledgement for
   * such commands.
   */
  private fun command(id: String?, vararg more: Pair<String, Any?>) = mapOf("sessionId" to "s1", "commandId" to id) + more

  /**
   * Events caused by setup and by placing the caret are cleared, so each test counts only what its
   * own steps produce.
   */
  private fun shadowEditor(text: String, vararg more: Pair<String, Any?>) =
    EditorHarness(mapOf("sessionId" to "s1", "protocolMode" to "shadow", "text" to text) + more).also {
      it.field.setSelection(text.length)
      it.events.clear()
    }

  @Test
  fun `typing reports text by mode and deltas with sequence, revision, range and hash`() {
    val editor = shadowEditor("fooba")
    editor.input.commitText("r", 1)
    editor.input.commitText("!", 1)
    assertEquals(listOf("foobar", "foobar!"), editor.events("onChangeText").map { it["text"] })
    val (first, second) = editor.events("onConfirmedDelta")
    // Worked case: "r" committed at caret 5 of "fooba" gives range 5..5, caret after at 6, base
    // revision 0 and the hash of "foobar". eventSeq is left out because only its increase is
    // fixed.
    assertEquals(
      mapOf(
        "sessionId" to "s1", "baseDocumentRevision" to 0, "rangeStartUtf16" to 5, "rangeEndUtf16" to 5, "replacementText" to "r",
        "selectionAfter" to mapOf("startUtf16" to 6, "endUtf16" to 6), "compositionPhase" to "committed", "bufferHashAfter" to "bf9cf968"
      ),
      first - "eventSeq"
    )
    // Each confirmed delta raises the revision the next one is based on, here from 0 to 1.
    assertEquals(1, second["baseDocumentRevision"])
    assertTrue((second["eventSeq"] as Int) > (first["eventSeq"] as Int))

    // Shadow mode sends both reports; legacy sends only the full text ("foobar!?") and delta sends
    // only the delta ("#"), as the two drop(2) lists check.
    editor.set(mapOf("protocolMode" to "legacy"))
    editor.input.commitText("?", 1)
    editor.set(mapOf("protocolMode" to "delta"))
    editor.input.commitText("#", 1)
    assertEquals(listOf("foobar!?"), editor.events("onChangeText").drop(2).map { it["text"] })
    assertEquals(listOf("#"), editor.events("onConfirmedDelta").drop(2).map { it["replacementText"] })

    editor.field.setSelection(0, 3)
    editor.field.setSelection(3)
    editor.input.deleteSurroundingText(1, 0)
    assertEquals("bar!?#", editor.text)
  }

  @Test
  fun `edits are journalled for the document, read in order and acknowledged`() {
    // The identity is padded with spaces; the reads and deltas below use the trimmed "note-1".
    val editor = shadowEditor("ab", "documentIdentity" to " note-1 ")
    editor.input.commitText("c", 1)
    editor.input.commitText("d", 1)
    val deltas = editor.events("onConfirmedDelta")
    val snapshots = editor.call("readDurableSnapshots", "note-1") as List<Map<String, Any?>>
    // Records come back in journal order with sequences 1 and 2, and each delta carries the
    // operation id of its record.
    assertEquals(listOf(1, 2), snapshots.map { it["sequence"] })
    assertEquals(deltas.map { it["durableOperationId"] }, snapshots.map { it["operationId"] })
    assertEquals(listOf("note-1", "note-1"), deltas.map { it["durableDocumentIdentity"] })
    assertEquals(listOf("ab", "abc"), snapshots.map { it["textBefore"] })
    assertEquals("abcd", snapshots[1]["textAfter"])
    assertEquals(mapOf("startUtf16" to 4, "endUtf16" to 4), snapshots[1]["selectionAfter"])
    assertEquals(emptyList<Any>(), editor.call("readDurableSnapshots", "note-2"))

    // Acknowledging the first record removes it, and an unknown id removes nothing, so only
    // sequence 2 remains.
    assertEquals(true, editor.call("acknowledgeDurableOperation", "note-1", snapshots[0]["operationId"]))
    assertEquals(false, editor.call("acknowledgeDurableOperation", "note-1", "unknown"))
    assertEquals(listOf(2), (editor.call("readDurableSnapshots", "note-1") as List<Map<String, Any?>>).map { it["sequence"] })

    // A blank identity and legacy mode both stop journalling. "e" still yields a delta but without
    // durableOperationId, and "f" in legacy mode yields no delta and no record for note-3.
    editor.set(mapOf("documentIdentity" to " "))
    editor.input.commitText("e", 1)
    editor.set(mapOf("documentIdentity" to "note-3", "protocolMode" to "legacy"))
    editor.input.commitText("f", 1)
    assertEquals(emptyList<Any>(), editor.call("readDurableSnapshots", "note-3"))
    assertFalse(editor.events("onConfirmedDelta").last().containsKey("durableOperationId"))
  }

  @Test
  fun `user selections are reported by mode with a pending intent id once and snap out of references`() {
    val editor = shadowEditor("see @ref now", "references" to listOf(mapOf("id" to "r", "start" to 4.0, "end" to 8.0, "reference" to "@ref")))
    // Intent id 7 is attached only to the next native selection report; the two later user
    // selections report null.
    editor.call("setSelection", 0.0, 0.0, command(null, "selectionIntentId" to 7.0))
    editor.field.setSelection(1)
    editor.field.setSelection(2)
    assertEquals(listOf(0, 1, 2), editor.events("onSelectionChange").map { it["start"] })
    assertEquals(listOf(7, null, null), editor.events("onNativeSelection").map { it["selectionIntentId"] })

    // Offset 7 lies inside the reference at 4..8, so the caret is moved to 8, the reference's end.
    editor.field.setSelection(9)
    editor.field.setSelection(7)
    assertEquals(8, editor.field.selectionStart)
    val plain = editor.events("onSelectionChange").size
    // Delta mode sends no onSelectionChange and legacy sends no onNativeSelection; shadow sends
    // both.
    editor.set(mapOf("protocolMode" to "delta"))
    editor.field.setSelection(1)
    assertEquals(plain, editor.events("onSelectionChange").size)
    editor.set(mapOf("protocolMode" to "legacy"))
    val native = editor.events("onNativeSelection").size
    editor.field.setSelection(2)
    assertEquals(native, editor.events("onNativeSelection").size)
  }

  @Test
  fun `commands answer with acks, snapshots and replaced buffers`() {
    val editor = shadowEditor("hello", "documentRevision" to 3.0)
    editor.call("focus", command("f1"))
    editor.call("setSelection", 1.0, 2.0, command("c1", "baseDocumentRevision" to 3.0))
    editor.call("setSelection", 1.0, 2.0, command("c2", "baseDocumentRevision" to 2.0))
    editor.call("setSelection", 1.0, 9.0, command("c3"))
    editor.call("blur", mapOf("sessionId" to "other", "commandId" to "c4"))
    editor.call("blur", command(null))
    editor.call("replaceSnapshot", "new text", 3.0, 3.0, command("c5", "baseDocumentRevision" to 8.0))
    editor.call("requestSnapshot", command("c6"))
    // Expected acks, in order. Base revision 3 matches and applies; base 2 is stale; end 9 lies
    // past "hello" (length 5); another sessionId is rejected. The blur without a command id gets
    // no ack, and replaceSnapshot with base 8 applies and sets the revision the snapshot reports.
    assertEquals(
      listOf(
        listOf("f1", "focus", "applied", null), listOf("c1", "setSelection", "applied", null),
        listOf("c2", "setSelection", "superseded", "stale-document-revision"),
        listOf("c3", "setSelection", "superseded", "selection-out-of-bounds"),
        listOf("c4", "blur", "rejected", "session-mismatch"), listOf("c5", "replaceSnapshot", "applied", null),
        listOf("c6", "requestSnapshot", "applied", null)
      ),
      editor.events("onCommandAck").map { listOf(it["commandId"], it["kind"], it["status"], it["reason"]) }
    )
    assertEquals("new text", editor.text)
    assertEquals(
      mapOf(
        "text" to "new text", "selection" to mapOf("startUtf16" to 3, "endUtf16" to 3), "baseDocumentRevision" to 8,
        "requestCommandId" to "c6", "bufferHash" to editor.view.bufferHash("new text")
      ),
      editor.events("onSnapshot").single().filterKeys { it in setOf("text", "selection", "baseDocumentRevision", "requestCommandId", "bufferHash") }
    )

    // While a composition is open, a selection command is superseded and a snapshot replacement is
    // rejected, both with reason composition-active.
    editor.input.setComposingText("x", 1)
    editor.call("setSelection", 0.0, 0.0, command("c7"))
    editor.call("replaceSnapshot", "other", 0.0, 0.0, command("c8"))
    assertEquals(
      listOf("superseded" to "composition-active", "rejected" to "composition-active"),
      editor.events("onCommandAck").takeLast(2).map { it["status"] to it["reason"] }
    )
  }

  @Test
  fun `Enter after an @query is a return intent, and submit strips breaks or takes Done`() {
    // Enter after "@jo" inserts nothing. Instead it sends a return intent with query "jo" and the
    // current phase, one Enter key press and one submit.
    val editor = shadowEditor("hi @jo", "referenceEntryPhase" to "ready")
    editor.input.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    assertEquals("hi @jo", editor.text)
    val intent = editor.events("onReturnIntent").single()
    assertEquals("jo" to "ready", intent["query"] to intent["referenceEntryPhase"])
    assertEquals(listOf(mapOf("key" to "Enter")), editor.events("onEditorKeyPress"))
    assertEquals(1, editor.events("onEditorSubmit").size)

    // The line break in a committed string is dropped, leaving "hi @joe".
    editor.input.commitText("e\n", 1)
    assertEquals("hi @joe", editor.text)

    // With the caret at 2, before the "@", the return intent carries an empty query and phase
    // "empty", and a second submit is still counted.
    editor.set(mapOf("protocolMode" to "delta", "text" to "hi @joe", "inputMode" to "referenceEntry"))
    editor.field.setSelection(2)
    editor.input.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    assertEquals("" to "empty", editor.events("onReturnIntent").last().let { it["query"] to it["referenceEntryPhase"] })
    assertEquals(2, editor.events("onEditorSubmit").size)

    // With submitBehavior submit and returnKeyType done, the IME Done action counts as a submit.
    editor.set(mapOf("protocolMode" to "shadow", "inputMode" to "text", "submitBehavior" to "submit", "returnKeyType" to "done"))
    editor.input.performEditorAction(EditorInfo.IME_ACTION_DONE)
    assertEquals(3, editor.events("onEditorSubmit").size)
  }

  @Test
  fun `a guarded input transaction drops keys and IME input`() {
    val editor = shadowEditor("keep", "inputTransactionGuarded" to true)
    editor.input.commitText("x", 1)
    editor.input.setComposingText("y", 1)
    editor.input.deleteSurroundingText(1, 0)
    editor.input.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
    editor.field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    assertEquals("keep", editor.text)
    assertTrue(editor.events("onConfirmedDelta").isEmpty())
  }

  @Test
  fun `composition phases are reported and the debug contract passes`() {
    val editor = shadowEditor("ab")
    // One phase per delta: the first composing text starts a composition, the second updates it
    // and finishComposingText commits it. A new composition that is still open when blur arrives
    // ends as cancelled.
    editor.input.setComposingText("k", 1)
    editor.input.setComposingText("ka", 1)
    editor.input.finishComposingText()
    editor.idle()
    editor.input.setComposingText("x", 1)
    editor.field.requestFocus()
    editor.call("blur", null)
    assertEquals(
      listOf("started", "updated", "committed", "started", "cancelled"),
      editor.events("onConfirmedDelta").map { it["compositionPhase"] }
    )

    // The app is marked debuggable before the contract runs; the report must then say both
    // supported and passed.
    editor.activity.applicationInfo.flags = editor.activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    val report = editor.call("runDebugCompositionContract") as Map<*, *>
    assertEquals(true to true, report["supported"] to report["passed"])
  }

  @Test
  fun `telemetry, focus and Backspace at a block start are reported`() {
    val editor = shadowEditor("- item", "debugTelemetryEnabled" to true,
      "blocks" to listOf(mapOf("id" to "l", "start" to 0.0, "end" to 6.0, "contentStart" to 2.0, "type" to "paragraph")))
    editor.call("focus", null)
    editor.field.setSelection(2)
    // Backspace at content start 2 is a block boundary. The view sends onBackspaceIntent with
    // boundary true and deletes nothing, so "s" lands at 2, giving "- sitem".
    editor.input.deleteSurroundingText(1, 0)
    editor.input.commitText("s", 1)
    editor.call("blur", null)
    assertEquals("- sitem", editor.text)
    assertEquals(true, editor.events("onBackspaceIntent").single()["boundary"])
    assertEquals(listOf("onEditorFocus", "onEditorBlur"), editor.events.map { it.first }.filter { it.startsWith("onEditor") }.take(2))
    val telemetry = editor.events("onInputTelemetry")
    // Telemetry seq values must be consecutive: subtracting the first and adding 1 gives 1, 2, 3
    // and so on.
    assertEquals(telemetry.indices.map { it + 1 }, telemetry.map { it["seq"] as Int - (telemetry[0]["seq"] as Int) + 1 })
    val stages = telemetry.map { it["stage"] }
    assertTrue(stages.containsAll(listOf("did-begin-editing", "block-boundary-guard", "before-text-changed", "after-text-changed", "did-end-editing")))

    // With telemetry off, the count stays where it was.
    editor.set(mapOf("debugTelemetryEnabled" to false))
    editor.input.commitText("t", 1)
    assertEquals(telemetry.size, editor.events("onInputTelemetry").size)
  }
}
