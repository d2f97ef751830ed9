/*
 * Rescales a line's ascent and descent to a fixed pixel total while keeping the descent's share of
 * the original height; being UpdateLayout, changing the span re-lays out the text.
 */
package expo.modules.faithionarynoteeditor

import android.graphics.Paint
import android.text.style.LineHeightSpan
import android.text.style.UpdateLayout
import kotlin.math.roundToInt

/**
 * Gives every line of its range the same height in px, keeping the baseline's share of it.
 */
internal class FixedLineHeightSpan(private val heightPx: Int) : LineHeightSpan, UpdateLayout {
  override fun chooseHeight(
    text: CharSequence,
    start: Int,
    end: Int,
    spanstartv: Int,
    lineHeight: Int,
    fm: Paint.FontMetricsInt,
  ) {
    val originalHeight = fm.descent - fm.ascent
    // A zero or negative height has no share to keep, and dividing by it would fail, so such
    // metrics are left as they are.
    if (originalHeight <= 0) return
    // Example: descent 5 and ascent -15 (height 20) with heightPx 30 give descent round(5*30/20)=8
    // and ascent 8-30=-22.
    fm.descent = (fm.descent * heightPx.toFloat() / originalHeight).roundToInt()
    fm.ascent = fm.descent - heightPx
    fm.top = fm.ascent
    fm.bottom = fm.descent
  }
}
