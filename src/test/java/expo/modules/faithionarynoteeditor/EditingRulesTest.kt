/*
 * Checks rules that need no host: where a confirmed delta is placed with and without position
 * hints, the buffer hash, and keeping selections off surrogate halves. It also covers how the
 * durable journal orders and filters its files, and which text counts as a reference query at the
 * caret. The view comes from a default EditorHarness; the journal is driven directly on that
 * view's context.
 */
package expo.modules.faithionarynoteeditor

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditingRulesTest {
  private val view = EditorHarness().view

  @Test
  fun `confirmed deltas use consistent hints, scan otherwise and never split a surrogate pair`() {
    // "abc" to "abXc" is an insertion at 2. For "aa" to "aaa" the scan matches the longest prefix,
    // so the insertion lands at the end, 2.
    assertEquals(ConfirmedDelta(2, 2, "X"), view.confirmedDelta("abc", "abXc"))
    assertEquals(ConfirmedDelta(2, 2, "a"), view.confirmedDelta("aa", "aaa"))
    // Only the low surrogate differs, but the range widens to 1..3 so the whole pair is replaced.
    assertEquals(ConfirmedDelta(1, 3, "\uD83D\uDE01"), view.confirmedDelta("a\uD83D\uDE00b", "a\uD83D\uDE01b"))
    // The hints (1, 1, 2) fit both texts and place the insertion at 1. With (1, 9, 2) the end lies
    // outside the text, so the scan decides and picks 4.
    assertEquals(ConfirmedDelta(1, 1, "a"), view.confirmedDelta("aaaa", "aaaaa", 1, 1, 2))
    assertEquals(ConfirmedDelta(4, 4, "a"), view.confirmedDelta("aaaa", "aaaaa", 1, 9, 2))
    assertEquals(ConfirmedDelta(1, 3, "\uD83D\uDE01"), view.confirmedDelta("a\uD83D\uDE00b", "a\uD83D\uDE01b", 2, 2, 3))
  }

  @Test
  fun `buffer hashes are 32-bit FNV-1a and selections stay on code point boundaries`() {
    assertEquals("811c9dc5", view.bufferHash(""))
    assertEquals("e40c292c", view.bufferHash("a"))
    assertEquals("bf9cf968", view.bufferHash("foobar"))
    // Offset 2 falls between the two halves of the emoji and moves to 3. A range keeps its start
    // and extends its end, and -1..9 is clamped to 0..3.
    assertEquals(3 to 3, view.unicodeSafeSelection("a\uD83D\uDE00", 2, 2))
    assertEquals(1 to 3, view.unicodeSafeSelection("a\uD83D\uDE00", 1, 2))
    assertEquals(0 to 3, view.unicodeSafeSelection("a\uD83D\uDE00", -1, 9))
  }

  /**
   * Journals one record whose replacement, text before and text after are all the given text; the
   * record must not be null.
   */
  private fun persist(identity: String, text: String) = PrirebexNoteEditorDurableJournal.persist(
    view.context, identity, 0, "h", 0, 0, text, "", text, 0, 0, "committed", "h"
  )!!

  @Test
  fun `the journal orders by sequence and drops records of another schema or identity`() {
    persist("doc", "a")
    val second = persist("doc", "b")
    persist("doc", "c")
    PrirebexNoteEditorDurableJournal.acknowledge(view.context, "doc", second["operationId"] as String)
    // The acknowledged record's sequence is not reused: after 1, 2 and 3, the next record gets 4.
    assertEquals(4, persist("doc", "d")["sequence"])
    persist("other", "x")

    // The folder for "doc" is found as the one holding three files (a, c and d); the folder for
    // "other" holds one.
    val directory = File(view.context.noBackupFilesDir, "note-editor-durable-journal").listFiles()!!
      .single { folder -> folder.listFiles()!!.size == 3 }
    val record = directory.listFiles()!!.first().readText()
    // Three bad files are planted beside the real ones: another schema version, another
    // documentIdentity and unreadable JSON. Reading must skip all three.
    File(directory, "0-a.json").writeText(record.replace("\"schemaVersion\":1", "\"schemaVersion\":2").replace("\"sequence\":1", "\"sequence\":0"))
    File(directory, "0-b.json").writeText(record.replace("\"documentIdentity\":\"doc\"", "\"documentIdentity\":\"intruder\""))
    File(directory, "0-c.json").writeText("{not json")

    val read = PrirebexNoteEditorDurableJournal.read(view.context, "doc")
    assertEquals(listOf(1, 3, 4), read.map { it["sequence"] })
    assertEquals(listOf("a", "c", "d"), read.map { it["replacementText"] })
    assertEquals(listOf("x"), PrirebexNoteEditorDurableJournal.read(view.context, "other").map { it["replacementText"] })
  }

  @Test
  fun `a reference query is the text after the last @ on the caret's line, up to 96 characters`() {
    val editor = EditorHarness()
    fun queryAt(text: String): String? {
      editor.set(mapOf("text" to text))
      editor.field.setSelection(text.length)
      return editor.view.localReferenceQueryAtCaret()
    }
    // The query is the text after the last "@" on the caret's line, so "a@b" is passed over. A
    // "\r" also ends a line; a caret on a line with no "@" gives null; 96 characters is the limit.
    assertEquals("jo", queryAt("mail a@b or @jo"))
    assertEquals("", queryAt("line\r@"))
    assertNull(queryAt("@jo\nplain"))
    assertEquals("x".repeat(96), queryAt("@" + "x".repeat(96)))
    assertNull(queryAt("@" + "x".repeat(97)))
  }
}
