/*
 * Robolectric tests pin the editor's presentation rules with exact numbers. They cover how each
 * line-height span rewrites font metrics, how the quote background paints, and which parts of a
 * reference an overlapping edit schedules for repair. They also cover where a caret or selection
 * inside a list prefix, spacer or reference ends up, and that a spacer line keeps its pixel
 * height. Span tests call the spans directly on small texts, while the rest go through an
 * EditorHarness built from a map of props.
 */
package expo.modules.faithionarynoteeditor

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.LineHeightSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PresentationRulesTest {
  /**
   * Start and end of each line of "one\ntwo\nthree": a newline belongs to the line it ends, so the
   * last line runs 8 to 13.
   */
  private val lines = listOf(0 to 4, 4 to 8, 8 to 13)

  // ascent, descent, top, bottom of each line of "one\ntwo\nthree" under a span over all of it
  private fun metrics(span: LineHeightSpan): List<List<Int>> {
    val text = SpannableStringBuilder("one\ntwo\nthree")
    text.setSpan(span, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return lines.map { (start, end) ->
      val fm = Paint.FontMetricsInt().apply { top = -12; ascent = -10; descent = 4; bottom = 5 }
      span.chooseHeight(text, start, end, 0, 0, fm)
      listOf(fm.ascent, fm.descent, fm.top, fm.bottom)
    }
  }

  @Test
  fun `line spans set the heights their names say and the quote background paints its block`() {
    // A fixed height of 28 moves ascent from -10 to -20 and descent from 4 to 8, a span of 28,
    // with top and bottom matching them on every line.
    assertEquals(List(3) { listOf(-20, 8, -20, 8) }, metrics(FixedLineHeightSpan(28)))
    assertEquals(List(3) { listOf(-40, 0, -40, 0) }, metrics(ExactSpacerSpan(40)))
    // Heading padding raises only the first line: ascent -10 - 12 = -22 and top -12 - 12 = -24.
    assertEquals(listOf(listOf(-22, 4, -24, 5), listOf(-10, 4, -12, 5), listOf(-10, 4, -12, 5)), metrics(HeadingTopPaddingSpan(12)))
    // Quote padding adds 3 above the first line (ascent -13, top -15) and 14 below the last
    // (descent 18, bottom 19), leaving the middle line as it was.
    assertEquals(
      listOf(listOf(-13, 4, -15, 5), listOf(-10, 4, -12, 5), listOf(-10, 18, -12, 19)),
      metrics(QuoteVerticalPaddingSpan(3, 14))
    )

    val painted = mutableListOf<Pair<Int, RectF>>()
    // Records the colour and bounds of each drawn path instead of rendering it.
    val canvas = object : Canvas() {
      override fun drawPath(path: Path, paint: Paint) {
        painted += paint.color to RectF().also { path.computeBounds(it, true) }
      }
    }
    val span = QuoteBlockBackgroundSpan(Color.LTGRAY, 4f, 6f)
    val text = SpannableStringBuilder("one\ntwo").apply { setSpan(span, 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    val paint = Paint().apply { color = Color.BLACK }
    // The line spans x 0 to 100 and y 10 to 30; the inset of 4 trims both sides to 4..96 while the
    // full height is filled.
    span.drawBackground(canvas, paint, 0, 100, 10, 20, 30, text, 0, 4, 0)
    assertEquals(listOf(Color.LTGRAY to RectF(4f, 10f, 96f, 30f)), painted)
    // The span paints in its own colour and must hand the shared paint back with its colour
    // unchanged.
    assertEquals(Color.BLACK, paint.color)
  }

  @Test
  fun `an edit overlapping a reference plans the removal of the rest of it, one only touching it none`() {
    val view = EditorHarness().view
    val text = SpannableStringBuilder("0123456789abcdefghij tail")
    text.setSpan(ReferenceSpan("r", "abcdefghij"), 10, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

    // Deleting 2 characters at 14 inside the reference at 10..20 leaves 10..14 before the edit and
    // 16..20 after it, which shifts back by 2 to 14..18.
    view.recordReferenceRepairs(text, 14, 2, 0)
    assertEquals(listOf(10 to 14, 14 to 18), view.pendingReferenceRepairs)

    // An edit starting exactly at the reference end overlaps none of it, so nothing is planned.
    view.recordReferenceRepairs(text, 20, 1, 0)
    assertNull(view.pendingReferenceRepairs)
  }

  @Test
  fun `selection snaps out of block prefixes, spacers and references by direction`() {
    // Offsets: list prefix "- " at 3..5 of block 3..9, spacer at 10..11, reference "@ref" at
    // 12..16; the third argument is the previous selection, which sets the direction.
    val editor = EditorHarness(mapOf(
      "text" to "ab\n- item\n \n@ref x",
      "blocks" to listOf(mapOf("id" to "l", "start" to 3.0, "end" to 9.0, "contentStart" to 5.0, "type" to "paragraph")),
      "spacers" to listOf(mapOf("id" to "s", "start" to 10.0, "end" to 11.0, "height" to 20.0)),
      "references" to listOf(mapOf("id" to "r", "start" to 12.0, "end" to 16.0, "reference" to "@ref"))
    ))
    val view = editor.view
    // Moving left into the prefix lands at 2, the end of the line before; moving right lands at
    // content start 5.
    assertEquals(2 to 2, view.snappedSelection(4, 4, 7 to 7))
    assertEquals(5 to 5, view.snappedSelection(4, 4, 0 to 0))
    assertEquals(5 to 8, view.snappedSelection(4, 8, 0 to 0))
    // A caret in the spacer line goes to 9 when moving left and to 12 when moving right.
    assertEquals(9 to 9, view.snappedSelection(10, 10, 14 to 14))
    assertEquals(12 to 12, view.snappedSelection(11, 11, 0 to 0))
    // Inside a reference the caret goes to its end 16 moving right and its start 12 moving left; a
    // range only grows outward, to 12.
    assertEquals(16 to 16, view.snappedSelection(14, 14, 13 to 13))
    assertEquals(12 to 12, view.snappedSelection(13, 13, 18 to 18))
    assertEquals(12 to 17, view.snappedSelection(13, 17, 0 to 0))
    // Null means the selection is outside every snapping range and stays as it is.
    assertNull(view.snappedSelection(17, 17, 0 to 0))
  }

  @Test
  @Config(qualifiers = "xhdpi")
  fun `a spacer keeps its height on a line that gets extra line spacing`() {
    val editor = EditorHarness(mapOf(
      "text" to "a\n \nb", "fontSize" to 20.0, "lineHeight" to 30.0,
      "spacers" to listOf(mapOf("id" to "s", "start" to 2.0, "end" to 3.0, "height" to 40.0))
    ))
    val density = editor.field.resources.displayMetrics.density
    // At xhdpi, density 2, the 40 dp spacer line measures 80 px rather than a height taken from
    // lineHeight 30.
    assertEquals((40 * density).toInt(), editor.lineHeights()[1])
    assertEquals((40 * density).toInt(), editor.view.spacerSpanHeightPx(40f, 5, 5))
    // With the second argument one below the third, 10 dp is taken off: 80 - 20 = 60 px, each
    // product truncated on its own.
    assertEquals((40 * density).toInt() - (10 * density).toInt(), editor.view.spacerSpanHeightPx(40f, 4, 5))
  }
}
