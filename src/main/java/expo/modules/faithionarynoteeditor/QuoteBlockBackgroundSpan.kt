/*
 * Fills each line of a quote block with color as a rectangle inset by insetPx on both sides. Only
 * the line holding the span's start gets rounded top corners, and only the line holding its end
 * gets rounded bottom corners, so the lines join into one shape. The shared Paint's colour is
 * swapped for the fill and restored afterwards, so text drawn with the same Paint keeps its
 * colour.
 */
package expo.modules.faithionarynoteeditor

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.Spanned
import android.text.style.LineBackgroundSpan

/**
 * Paints the block's lines in one colour, inset horizontally by insetPx, with the block's outer
 * corners rounded by cornerRadiusPx.
 */
internal class QuoteBlockBackgroundSpan(
  private val color: Int,
  private val insetPx: Float,
  private val cornerRadiusPx: Float,
) : LineBackgroundSpan {
  override fun drawBackground(
    canvas: Canvas,
    paint: Paint,
    left: Int,
    right: Int,
    top: Int,
    baseline: Int,
    bottom: Int,
    text: CharSequence,
    start: Int,
    end: Int,
    lineNumber: Int,
  ) {
    val spanned = text as Spanned
    val topRadius = if (spanned.getSpanStart(this) in start until end) cornerRadiusPx else 0f
    val bottomRadius = if (spanned.getSpanEnd(this) in (start + 1)..end) cornerRadiusPx else 0f
    val path = Path().apply {
      addRoundRect(
        RectF(left + insetPx, top.toFloat(), right - insetPx, bottom.toFloat()),
        floatArrayOf(topRadius, topRadius, topRadius, topRadius, bottomRadius, bottomRadius, bottomRadius, bottomRadius),
        Path.Direction.CW
      )
    }
    val previousColor = paint.color
    paint.color = color
    canvas.drawPath(path, paint)
    paint.color = previousColor
  }
}
