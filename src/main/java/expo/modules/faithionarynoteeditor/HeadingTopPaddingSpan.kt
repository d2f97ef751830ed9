/*
 * Only the line whose range holds the span's start is grown, by raising its ascent and top by
 * paddingPx, so later lines of a multi-line heading keep their height.
 */
package expo.modules.faithionarynoteeditor

import android.graphics.Paint
import android.text.Spanned
import android.text.style.LineHeightSpan
import android.text.style.UpdateLayout

/**
 * Adds paddingPx above the first line of its block.
 */
internal class HeadingTopPaddingSpan(private val paddingPx: Int) : LineHeightSpan, UpdateLayout {
  override fun chooseHeight(
    text: CharSequence,
    start: Int,
    end: Int,
    spanstartv: Int,
    lineHeight: Int,
    fm: Paint.FontMetricsInt,
  ) {
    if ((text as Spanned).getSpanStart(this) !in start until end) return
    fm.ascent -= paddingPx
    fm.top -= paddingPx
  }
}
