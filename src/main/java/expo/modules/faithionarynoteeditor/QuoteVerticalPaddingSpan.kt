/*
 * Pads a quote block by raising the ascent of the line holding the span's start by topPx and
 * lowering the descent of the line holding its end by bottomPx; a one-line quote gets both.
 */
package expo.modules.faithionarynoteeditor

import android.graphics.Paint
import android.text.Spanned
import android.text.style.LineHeightSpan
import android.text.style.UpdateLayout

/**
 * Adds topPx above the first line of its block and bottomPx below the last.
 */
internal class QuoteVerticalPaddingSpan(
  private val topPx: Int,
  private val bottomPx: Int,
) : LineHeightSpan, UpdateLayout {
  override fun chooseHeight(
    text: CharSequence,
    start: Int,
    end: Int,
    spanstartv: Int,
    lineHeight: Int,
    fm: Paint.FontMetricsInt,
  ) {
    val spanned = text as Spanned
    if (spanned.getSpanStart(this) in start until end) {
      fm.ascent -= topPx
      fm.top -= topPx
    }
    // Starting the range at start + 1 keeps a span that ends at a line's first offset from padding
    // that line.
    if (spanned.getSpanEnd(this) in (start + 1)..end) {
      fm.descent += bottomPx
      fm.bottom += bottomPx
    }
  }
}
