/*
 * Forces a spacer line's font metrics so its ascent and top equal heightPx and its descent and
 * bottom are zero; as an UpdateLayout span, its changes re-lay out the text.
 */
package expo.modules.faithionarynoteeditor

import android.graphics.Paint
import android.text.style.LineHeightSpan
import android.text.style.UpdateLayout

/**
 * Makes the spacer's line exactly heightPx tall, with the baseline at its bottom.
 */
internal class ExactSpacerSpan(private val heightPx: Int) : LineHeightSpan, UpdateLayout {
  override fun chooseHeight(
    text: CharSequence,
    start: Int,
    end: Int,
    spanstartv: Int,
    lineHeight: Int,
    fm: Paint.FontMetricsInt,
  ) {
    fm.ascent = -heightPx
    fm.top = -heightPx
    fm.descent = 0
    fm.bottom = 0
  }
}
