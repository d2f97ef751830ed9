/*
 * Checks what the presentation props do to the EditText: colours, font and line height, block
 * typography and padding, marks, references and how they react to taps and edits. It also covers
 * spacer heights and their animations, and the layout metrics and caret boxes the view reports.
 * Sizes are compared in px via the display density, and the view's results in dp.
 */
package expo.modules.faithionarynoteeditor

import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.QuoteSpan
import android.text.style.StyleSpan
import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PresentationJobsTest {
  /**
   * Offsets go in as Double, the way numbers arrive from JavaScript.
   */
  private fun range(start: Int, end: Int, vararg more: Pair<String, Any?>) =
    mapOf("start" to start.toDouble(), "end" to end.toDouble()) + more

  @Test
  @Config(qualifiers = "xhdpi")
  fun `text and look props reach the field after the presentation pass`() {
    val editor = EditorHarness(mapOf("scrollEnabled" to true))
    editor.field.scrollTo(0, 50)
    editor.set(mapOf(
      "text" to "Hello", "textColor" to 0xff112233.toDouble(), "placeholder" to "Write", "placeholderTextColor" to 0xff445566.toDouble(),
      "selectionColor" to 0xff778899.toDouble(), "fontFamily" to "serif", "fontSize" to 20.0, "lineHeight" to 30.0,
      "editable" to false, "scrollEnabled" to false, "returnKeyType" to "done"
    ))
    val field = editor.field
    assertEquals("Hello", editor.text)
    assertEquals(0xff112233.toInt(), field.currentTextColor)
    assertEquals("Write", field.hint)
    assertEquals(0xff445566.toInt(), field.hintTextColors.defaultColor)
    assertEquals(0xff778899.toInt(), field.highlightColor)
    assertEquals(Typeface.create("serif", Typeface.NORMAL), field.typeface)
    assertEquals(20f * field.resources.displayMetrics.scaledDensity, field.textSize)
    // lineHeight 30 with fontSize 20 becomes a line spacing extra of 30 - 20 = 10, scaled like the
    // text size.
    assertEquals(10f * field.resources.displayMetrics.scaledDensity, field.lineSpacingExtra)
    assertEquals(EditorInfo.IME_ACTION_DONE, field.imeOptions)
    // When not editable, the caret is hidden but the field stays clickable and long-clickable.
    assertFalse(field.isCursorVisible)
    assertTrue(field.isClickable && field.isLongClickable)
    // Turning scrollEnabled off resets the earlier scroll of 50 back to 0.
    assertEquals(0, field.scrollY)
  }

  @Test
  fun `marks become spans, incomplete ones are dropped and composition defers the pass`() {
    val editor = EditorHarness(mapOf("text" to "bold italic mark", "highlightTextColor" to Color.RED.toDouble()))
    editor.field.setSelection(16)
    editor.input.setComposingText("s", 1)
    editor.set(mapOf("marks" to listOf(
      range(0, 4, "type" to "bold"), range(5, 11, "type" to "italic"), range(12, 16, "type" to "highlight"),
      mapOf("start" to 0.0, "type" to "italic")
    )))
    // While a composition is open the presentation pass waits, so no style spans exist yet;
    // finishing it and idling applies them.
    assertTrue(editor.spans<StyleSpan>().isEmpty())

    editor.input.finishComposingText()
    editor.idle()

    val styles = editor.spans<StyleSpan>().associate { (editor.field.text!!.getSpanStart(it)) to it.style }
    assertEquals(mapOf(0 to Typeface.BOLD, 5 to Typeface.ITALIC), styles)
    assertEquals(listOf(Color.RED), editor.spans<ForegroundColorSpan>().map { it.foregroundColor })
    // A mark with no end is dropped. A highlight gets its text colour, but no background until
    // highlightBackgroundColor is set.
    assertTrue(editor.spans<BackgroundColorSpan>().isEmpty())
    editor.set(mapOf("highlightBackgroundColor" to Color.YELLOW.toDouble()))
    assertEquals(listOf(Color.YELLOW), editor.spans<BackgroundColorSpan>().map { it.backgroundColor })
  }

  @Test
  fun `blocks get their sizes, line heights, padding, quote look and dimmed hanging prefix`() {
    val editor = EditorHarness(mapOf(
      "text" to "Top\nNext\nSaid\n- item", "textColor" to Color.BLACK.toDouble(),
      "quoteTextColor" to Color.DKGRAY.toDouble(), "quoteBackgroundColor" to Color.LTGRAY.toDouble(), "quoteRuleColor" to Color.BLUE.toDouble(),
      "blocks" to listOf(
        range(0, 4, "id" to "a", "type" to "heading1"), range(4, 9, "id" to "b", "type" to "heading2"),
        range(9, 14, "id" to "q", "type" to "quote"), range(14, 20, "id" to "l", "type" to "paragraph", "contentStart" to 16.0)
      )
    ))
    val density = editor.field.resources.displayMetrics.density
    val lines = editor.lineHeights()
    // Line heights from the typography: heading1 is 32 dp and heading2 is 28 dp plus 12 dp of top
    // padding. The one-line quote is (18 × 1.55 + 4) dp plus 3 dp and 14 dp of quote padding,
    // since its first line is also its last.
    assertEquals((32 * density).toInt(), lines[0])
    assertEquals((28 * density).toInt() + (12 * density).toInt(), lines[1])
    assertEquals(((18 * 1.55f + 4f) * density).toInt() + (3 * density).toInt() + (14 * density).toInt(), lines[2])
    assertEquals(listOf(Color.BLUE), editor.spans<QuoteSpan>().map { it.color })
    assertEquals(1, editor.spans<QuoteBlockBackgroundSpan>().size)
    val colors = editor.spans<ForegroundColorSpan>().map { it.foregroundColor }
    // The quote gets quoteTextColor, and the "- " prefix is drawn in textColor at alpha 183.
    assertEquals(listOf(Color.DKGRAY, Color.argb(183, 0, 0, 0)), colors)
    val margin = editor.spans<LeadingMarginSpan.Standard>().single()
    // The hanging margin equals the width of the "- " prefix.
    assertEquals(editor.field.paint.measureText("- ").toInt(), margin.getLeadingMargin(false))

    editor.field.setSelection(15)
    // Offset 15 lies inside the prefix, so the caret moves to content start 16.
    assertEquals(16, editor.field.selectionStart)
  }

  @Test
  fun `references are styled where the text matches and active ids restyle in place`() {
    val editor = EditorHarness(mapOf(
      "text" to "@ref and more", "referenceTextColor" to Color.BLUE.toDouble(), "activeReferenceTextColor" to Color.RED.toDouble(),
      "references" to listOf(range(0, 4, "id" to "r1", "reference" to "@ref"), range(5, 8, "id" to "r2", "reference" to "@zz"))
    ))
    // r2 claims "@zz" at 5..8, where the text reads "and", so only r1 gets a span.
    assertEquals(listOf("r1"), editor.spans<ReferenceSpan>().map { it.id })
    val buffer: Editable = editor.field.text!!
    val replacements = editor.view.bufferReplacementCount

    editor.set(mapOf("activeReferenceIds" to listOf("r1")))

    // Changing activeReferenceIds restyles the same Editable; the buffer is not replaced and the
    // replacement count is unchanged. A text change does replace it.
    assertSame(buffer, editor.field.text)
    assertEquals(replacements, editor.view.bufferReplacementCount)
    assertEquals(listOf(Color.RED), editor.spans<ReferenceForegroundColorSpan>().map { it.foregroundColor })
    editor.set(mapOf("text" to "@ref and more!"))
    assertNotSame(buffer, editor.field.text)
  }

  @Test
  fun `a tap on a reference reports it with its box and puts the caret back`() {
    val editor = EditorHarness(mapOf(
      "text" to "@ref tail", "references" to listOf(range(0, 4, "id" to "r1", "reference" to "@ref"))
    ))
    editor.field.setSelection(9)
    editor.events.clear()
    val field = editor.field

    // A tap just inside the padding hits the reference at offsets 0..4.
    editor.tap(field.paddingLeft + 1f, field.paddingTop + 2f)

    assertEquals("reference", editor.events("onEditorTap").single()["kind"])
    val press = editor.events("onReferencePress").single()
    assertEquals("r1", press["id"])
    // The reported box ends at the x of offset 4 and is as tall as the first line, both in dp.
    assertEquals(field.layout.getPrimaryHorizontal(4) / field.resources.displayMetrics.density, press["width"] as Float, 0.01f)
    assertEquals(field.layout.getLineBottom(0) / field.resources.displayMetrics.density, press["height"] as Float, 0.01f)
    assertEquals(9, field.selectionStart)
  }

  @Test
  fun `an edit inside a reference removes it whole and Backspace at its end selects then deletes it`() {
    val editor = EditorHarness(mapOf("text" to "Hello @ref world"))
    editor.field.setSelection(8)
    editor.set(mapOf("references" to listOf(range(6, 10, "id" to "r1", "reference" to "@ref"))))
    editor.input.commitText("X", 1)
    assertEquals("Hello X world", editor.text)
    // Typing inside the reference at 6..10 removes it whole and inserts "X" at 6, leaving the
    // caret at 7.
    assertEquals(7, editor.field.selectionStart)

    editor.set(mapOf("text" to "Hi @ref end", "references" to listOf(range(3, 7, "id" to "r1", "reference" to "@ref"))))
    editor.field.setSelection(7)
    editor.input.deleteSurroundingText(1, 0)
    assertEquals("Hi @ref end", editor.text)
    // The first Backspace at the reference's end selects it as 3..7; the second deletes it,
    // leaving "Hi end".
    assertEquals(3 to 7, editor.field.selectionStart to editor.field.selectionEnd)
    editor.input.deleteSurroundingText(1, 0)
    assertEquals("Hi end", editor.text)
  }

  @Test
  fun `spacers get an exact height, animate, report completion and keep the caret out`() {
    val editor = EditorHarness(mapOf("text" to "a\n \nb", "spacers" to listOf(mapOf("id" to "s1", "start" to 2.0, "end" to 3.0, "height" to 40.0))))
    val density = editor.field.resources.displayMetrics.density
    // The spacer covers the blank line (2..3), whose height becomes exactly 40 dp.
    assertEquals((40 * density).toInt(), editor.lineHeights()[1])

    editor.host.callFunction(editor.view, "animateSpacerHeight", "s1", 80.0, 200.0, "a1")
    editor.host.callFunction(editor.view, "animateSpacerHeight", "s1", 60.0, 200.0, "a2")
    editor.idle()
    editor.call("animateSpacerHeight", "ghost", 10.0, 200.0, "a3")
    assertEquals((60 * density).toInt(), editor.lineHeights()[1])
    editor.call("animateSpacerHeight", "s1", 20.0, 0.0, "a4")
    assertEquals((20 * density).toInt(), editor.lineHeights()[1])
    // a2 replaces a1 on the same spacer, so a1 is cancelled. An unknown spacer reports missing,
    // and a duration of 0 reaches 20 dp at once.
    assertEquals(
      listOf("a1" to "cancelled", "a2" to "completed", "a3" to "missing", "a4" to "completed"),
      editor.events("onSpacerAnimationComplete").map { it["animationId"] to it["status"] }
    )

    editor.field.setSelection(2)
    // Offset 2 is the spacer's start; the caret is moved to 4, the start of the line after it.
    assertEquals(4, editor.field.selectionStart)
  }

  @Test
  fun `layout metrics report block and spacer boxes once per geometry or revision, and caret moves are reported`() {
    val editor = EditorHarness(mapOf(
      "text" to "Top\n \nend", "layoutRevision" to 1.0,
      "blocks" to listOf(range(0, 4, "id" to "a", "type" to "heading1")),
      "spacers" to listOf(mapOf("id" to "s1", "start" to 4.0, "end" to 5.0, "height" to 30.0))
    ))
    val field = editor.field
    val density = field.resources.displayMetrics.density
    val metrics = editor.events("onLayoutMetrics").last()
    assertEquals(1, metrics["layoutRevision"])
    val block = (metrics["blocks"] as List<*>).single() as Map<*, *>
    // The heading block's box starts at the top padding and is 32 dp tall; x and width are left
    // out since they follow the field's width.
    assertEquals(mapOf("id" to "a", "y" to field.paddingTop / density, "height" to 32f), block - "x" - "width")
    val spacer = (metrics["spacers"] as List<*>).single() as Map<*, *>
    assertEquals((field.paddingTop + 32 * density) / density, spacer["y"])
    assertEquals(30f, spacer["height"])
    assertEquals((field.layout.height + field.paddingTop + field.paddingBottom) / density, metrics["contentHeight"])

    val sent = editor.events("onLayoutMetrics").size
    field.requestLayout()
    editor.set(mapOf("text" to "Top\n \nend"))
    // The same geometry at the same revision sends no new metrics, even after a relayout.
    assertEquals(sent, editor.events("onLayoutMetrics").size)
    editor.set(mapOf("layoutRevision" to 2.0))
    field.requestLayout()
    editor.idle()
    assertEquals(2, editor.events("onLayoutMetrics").last()["layoutRevision"])

    val carets = editor.events("onCaretRectChange").size
    field.setSelection(9)
    // Moving the caret to a new box sends exactly one onCaretRectChange.
    assertEquals(carets + 1, editor.events("onCaretRectChange").size)
  }
}
