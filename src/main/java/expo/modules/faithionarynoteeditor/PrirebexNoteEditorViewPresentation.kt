/*
 * Turns the model held by the editor view (text, blocks, marks, references and spacers) into
 * Android spans on its EditText, and reports the resulting geometry back through callbacks.
 * applyPresentation is the full pass: it either builds a fresh SpannableStringBuilder or strips
 * the span types it manages from the live editable, re-applies block, mark, reference and spacer
 * spans in that order, restores a corrected selection, then emits caret and layout metrics. The
 * presentationDirty and textBufferDirty flags record whether a pass is pending and whether it must
 * replace the buffer. isApplyingPresentation stops the full pass and the narrower in-place updates
 * (reference restyle, spacer height) from nesting. The caret and layout emitters compare against
 * the last value sent, so listeners hear only of changes.
 */
package expo.modules.faithionarynoteeditor

import android.graphics.Color
import android.graphics.Typeface
import android.text.Selection
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.QuoteSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Only records state for applyPresentation, which reads and clears both flags. bufferChanged is
 * ORed in, so a later attribute-only call cannot cancel a pending buffer replacement.
 */
internal fun PrirebexNoteEditorView.markPresentationDirty(bufferChanged: Boolean = false) {
  presentationDirty = true
  textBufferDirty = textBufferDirty || bufferChanged
}

internal fun PrirebexNoteEditorView.emitPresentationTelemetry(
  stage: String,
  bufferReplaced: Boolean,
  dirtyKind: String,
  elapsedMs: Double
) {
  // With telemetry off nothing is sent and the sequence number does not advance, so seq counts
  // only emitted events.
  if (!debugTelemetryEnabled) {
    return
  }

  inputTelemetrySequence += 1
  onInputTelemetry(
    mapOf(
      "seq" to inputTelemetrySequence,
      "platform" to "android",
      "stage" to stage,
      "textLength" to currentText.length,
      "selectionStart" to currentSelectionStart(),
      "selectionEnd" to currentSelectionEnd(),
      "hasComposingText" to hasComposingText(editText.text),
      "presentationPassCount" to presentationPassCount,
      "bufferReplacementCount" to bufferReplacementCount,
      "bufferReplaced" to bufferReplaced,
      "presentationDirtyKind" to dirtyKind,
      "elapsedMs" to elapsedMs
    )
  )
}

/**
 * Returns at once when a pass is already running, so spans or text set inside this pass cannot
 * start a nested one.
 */
internal fun PrirebexNoteEditorView.applyPresentation() {
  if (isApplyingPresentation) {
    return
  }
  // Restyling while the IME is composing would disrupt the composition; retry later.
  if (hasComposingText(editText.text)) {
    // The dirty flag stays set so a later call repeats the pass. textBufferDirty is left
    // untouched, so a deferred buffer replacement is still pending then.
    presentationDirty = true
    emitPresentationTelemetry("presentation-deferred", false, if (textBufferDirty) "buffer" else "attributes", 0.0)
    return
  }

  val startedAt = System.nanoTime()
  presentationPassCount += 1
  isApplyingPresentation = true
  try {
    // The selection is read before any setText, which would reset it. A missing selection (-1)
    // becomes 0, and the end is never below the start.
    var selectionStart = Selection.getSelectionStart(editText.text).coerceAtLeast(0)
    var selectionEnd = Selection.getSelectionEnd(editText.text).coerceAtLeast(selectionStart)
    val cleanText = currentText
    val existingEditable = editText.text
    // The buffer is rebuilt when it was marked dirty or when its plain text differs from
    // currentText. A null editable also counts as different, because null never equals cleanText.
    val shouldReplaceBuffer = textBufferDirty || existingEditable?.toString() != cleanText
    val dirtyKind = if (shouldReplaceBuffer) "buffer" else "attributes"
    val spannable = if (shouldReplaceBuffer) {
      SpannableStringBuilder(cleanText)
    } else {
      existingEditable ?: SpannableStringBuilder(cleanText)
    }

    val contentLength = spannable.length
    // The reuse path removes spans by class. This means any span of the listed types goes, whoever
    // added it, before the current ones are laid on again.
    if (!shouldReplaceBuffer) {
      removePrirebexOwnedSpans(spannable)
    }
    editText.setTextColor(currentTextColor)
    editText.typeface = resolveBaseTypeface()
    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, currentFontSizeSp)
    editText.isFocusable = isEditableText
    editText.isFocusableInTouchMode = isEditableText
    editText.isCursorVisible = isEditableText
    editText.isLongClickable = true
    editText.setTextIsSelectable(true)
    applyLineHeight()
    // All spans are built on the spannable before setText, so a replaced buffer reaches the view
    // fully styled in one call.
    applyBlockSpans(spannable, contentLength)
    applyMarkSpans(spannable, contentLength)
    applyReferenceSpans(spannable, contentLength)
    applySpacerSpans(spannable, contentLength)
    if (shouldReplaceBuffer) {
      editText.clearPendingSelectedBackspace()
      bufferReplacementCount += 1
      editText.setText(spannable)
    }
    // A pending override wins over the selection captured before the pass.
    val selectionOverride = pendingSelectionOverride
    selectionOverride?.also {
      selectionStart = it.first
      selectionEnd = it.second
    }
    val selection = unicodeSafeSelection(spannable.toString(), selectionStart, selectionEnd)
    // selectionOutsideSpacer may return null, in which case the pair from unicodeSafeSelection is
    // used unchanged.
    val spacerAdjustedSelection = selectionOutsideSpacer(
      selection.first,
      selection.second,
      lastSelectionForSnapDirection
    )
    val safeSelection = spacerAdjustedSelection ?: selection
    editText.setSelection(safeSelection.first, safeSelection.second)
    // Keep the override until the buffer is long enough to honour it.
    if (selectionOverride != null && selectionEnd <= spannable.length) {
      pendingSelectionOverride = null
    }
    emitCaretRectChangeIfNeeded()
    // While any spacer animation runs, no layout metrics are posted. Otherwise the report is
    // posted so it runs after the current call returns.
    if (spacerHeightAnimators.isEmpty()) {
      editText.post {
        emitLayoutMetricsIfNeeded()
      }
    }
    presentationDirty = false
    textBufferDirty = false
    if (shouldReplaceBuffer) {
      // Records the text the view now holds, and the document revision it reflects, only when the
      // buffer was actually replaced.
      lastConfirmedNativeText = editText.text?.toString() ?: currentText
      nativeDocumentRevision = currentDocumentRevision
    }
    emitPresentationTelemetry(
      "presentation",
      shouldReplaceBuffer,
      dirtyKind,
      (System.nanoTime() - startedAt) / 1_000_000.0
    )
  } finally {
    isApplyingPresentation = false
  }
}

/**
 * A linked set collects the spans because one span can match several queries. QuoteSpan, for
 * instance, also implements LeadingMarginSpan, and the set ensures each span is removed once.
 */
internal fun PrirebexNoteEditorView.removePrirebexOwnedSpans(spannable: Spannable) {
  val spans = linkedSetOf<Any>()
  spans.addAll(spannable.getSpans(0, spannable.length, ReferenceSpan::class.java))
  spans.addAll(spannable.getSpans(0, spannable.length, FixedLineHeightSpan::class.java))
  spans.addAll(spannable.getSpans(0, spannable.length, ExactSpacerSpan::class.java))
  spans.addAll(spannable.getSpans(0, spannable.length, QuoteVerticalPaddingSpan::class.java))
  spans.addAll(spannable.getSpans(0, spannable.length, HeadingTopPaddingSpan::class.java))
  spans.addAll(spannable.getSpans(0, spannable.length, QuoteBlockBackgroundSpan::class.java))
  spans.addAll(spannable.getSpans(0, spannable.length, AbsoluteSizeSpan::class.java))
  spans.addAll(spannable.getSpans(0, spannable.length, BackgroundColorSpan::class.java))
  spans.addAll(spannable.getSpans(0, spannable.length, ForegroundColorSpan::class.java))
  spans.addAll(spannable.getSpans(0, spannable.length, LeadingMarginSpan::class.java))
  spans.addAll(spannable.getSpans(0, spannable.length, QuoteSpan::class.java))
  spans.addAll(spannable.getSpans(0, spannable.length, StyleSpan::class.java))
  for (span in spans) {
    spannable.removeSpan(span)
  }
}

internal fun PrirebexNoteEditorView.applyLineHeight() {
  val lineHeightSp = currentLineHeightSp
  // Without a line height, spacing is reset to the platform default of no extra pixels and a
  // multiplier of 1.
  if (lineHeightSp == null) {
    editText.setLineSpacing(0f, 1f)
    return
  }

  // A line height below the font size gives no extra spacing. For example, 24 and 16 give 8sp (16px
  // at density 2), while 14 and 16 give 0.
  val extraLineSpacingPx = max(0f, lineHeightSp - currentFontSizeSp) * resources.displayMetrics.scaledDensity
  editText.setLineSpacing(extraLineSpacingPx, 1f)
}

/**
 * Each block range is clamped to the buffer, and empty results are skipped. For example, a block
 * of -3..50 on 40 characters becomes 0..40. Size and style spans are added only when they differ
 * from the base, so headings get no StyleSpan.
 */
internal fun PrirebexNoteEditorView.applyBlockSpans(spannable: Spannable, contentLength: Int) {
  currentBlocks.forEachIndexed { index, block ->
    val start = block.start.coerceIn(0, contentLength)
    val end = block.end.coerceIn(start, contentLength)
    if (end <= start) {
      return@forEachIndexed
    }

    val typography = blockTypography(block.type)
    if (typography.fontSizeSp != currentFontSizeSp) {
      spannable.setSpan(
        AbsoluteSizeSpan(typography.fontSizeSp.toInt(), true),
        start,
        end,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
      )
    }
    if (typography.textStyle != Typeface.NORMAL) {
      spannable.setSpan(StyleSpan(typography.textStyle), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    typography.lineHeightSp?.let { lineHeightSp ->
      val lineHeightPx = max(1f, lineHeightSp * resources.displayMetrics.scaledDensity).toInt()
      spannable.setSpan(FixedLineHeightSpan(lineHeightPx), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // Headings after the first block get extra space above them.
    if (index > 0 && (block.type == "heading1" || block.type == "heading2")) {
      // Heading1 gets 18dp and heading2 gets 12dp. At density 3 that is 54px and 36px.
      val topPaddingDp = if (block.type == "heading1") 18f else 12f
      spannable.setSpan(
        HeadingTopPaddingSpan((topPaddingDp * resources.displayMetrics.density).toInt()),
        start,
        end,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
      )
    }
    // "quote" and "blockquote" share one treatment: text color, an optional background (given
    // 6dp), the rule, and vertical padding of 3dp and 14dp.
    if (block.type == "quote" || block.type == "blockquote") {
      spannable.setSpan(ForegroundColorSpan(currentQuoteTextColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      currentQuoteBackgroundColor?.let { backgroundColor ->
        val density = resources.displayMetrics.density
        spannable.setSpan(
          QuoteBlockBackgroundSpan(backgroundColor, 0f, 6f * density),
          start,
          end,
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
      }
      spannable.setSpan(QuoteSpan(currentQuoteRuleColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      val density = resources.displayMetrics.density
      spannable.setSpan(
        QuoteVerticalPaddingSpan((3f * density).toInt(), (14f * density).toInt()),
        start,
        end,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
      )
    }
    // Hang wrapped lines under the content after the block's prefix, and dim the prefix.
    val displayIndentStart = block.contentStart.coerceIn(start, end)
    if (displayIndentStart > start) {
      val indentText = spannable.subSequence(start, displayIndentStart).toString()
      val indentPx = editText.paint.measureText(indentText).toInt().coerceAtLeast(0)
      if (indentPx > 0) {
        spannable.setSpan(LeadingMarginSpan.Standard(0, indentPx), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
      val color = if (block.type == "quote" || block.type == "blockquote") {
        currentQuoteRuleColor
      } else {
        // Non-quote prefixes use the text color at alpha 0.72 × 255 = 183.6, which truncates to
        // 183.
        Color.argb(
          (0.72f * 255f).toInt(),
          Color.red(currentTextColor),
          Color.green(currentTextColor),
          Color.blue(currentTextColor)
        )
      }
      spannable.setSpan(ForegroundColorSpan(color), start, displayIndentStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
  }
}

internal fun PrirebexNoteEditorView.applyMarkSpans(spannable: Spannable, contentLength: Int) {
  // Marks are clamped like blocks. Types other than bold, italic and highlight add nothing, and
  // highlight adds a background only when one is set.
  currentMarks.forEach { mark ->
    val start = mark.start.coerceIn(0, contentLength)
    val end = mark.end.coerceIn(start, contentLength)
    if (end <= start) {
      return@forEach
    }
    when (mark.type) {
      "bold" -> spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      "italic" -> spannable.setSpan(StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      "highlight" -> {
        spannable.setSpan(ForegroundColorSpan(currentHighlightTextColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        currentHighlightBackgroundColor?.let {
          spannable.setSpan(BackgroundColorSpan(it), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
      }
    }
  }
}

internal fun PrirebexNoteEditorView.applyReferenceSpans(spannable: Spannable, contentLength: Int) {
  currentReferences.forEach { reference ->
    val start = reference.start.coerceIn(0, contentLength)
    val end = reference.end.coerceIn(start, contentLength)
    if (end <= start) {
      return@forEach
    }
    // A reference is styled only when the buffer text at its range equals its reference string.
    // Offsets left stale by an edit are therefore skipped instead of colouring the wrong text.
    if (!referenceRangeMatchesBuffer(spannable, start, end, reference.reference)) {
      return@forEach
    }

    // Membership in currentActiveReferenceIds overrides the reference's own state.
    val state = if (currentActiveReferenceIds.contains(reference.id)) "active" else reference.state
    val colors = referenceColors(state)
    spannable.setSpan(ReferenceSpan(reference.id, reference.reference), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    spannable.setSpan(ReferenceForegroundColorSpan(colors.first), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    colors.second?.let {
      spannable.setSpan(ReferenceBackgroundColorSpan(it), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
  }
}

/**
 * Recolours only the references whose ids changed, in place on the live editable, without
 * replacing the buffer or touching ReferenceSpan. It does nothing for an empty set or while a pass
 * runs.
 */
internal fun PrirebexNoteEditorView.restyleActiveReferences(changedIds: Set<String>) {
  val text = editText.text ?: return
  if (changedIds.isEmpty() || isApplyingPresentation) {
    return
  }

  val startedAt = System.nanoTime()
  isApplyingPresentation = true
  try {
    currentReferences
      .asSequence()
      .filter { changedIds.contains(it.id) }
      .forEach { reference ->
        val start = reference.start.coerceIn(0, text.length)
        val end = reference.end.coerceIn(start, text.length)
        if (end <= start || !referenceRangeMatchesBuffer(text, start, end, reference.reference)) {
          return@forEach
        }

        // Old reference color spans in the range are removed first, so repeated restyles do not
        // stack colors.
        text.getSpans(start, end, ReferenceForegroundColorSpan::class.java).forEach(text::removeSpan)
        text.getSpans(start, end, ReferenceBackgroundColorSpan::class.java).forEach(text::removeSpan)

        val state = if (currentActiveReferenceIds.contains(reference.id)) "active" else reference.state
        val colors = referenceColors(state)
        text.setSpan(ReferenceForegroundColorSpan(colors.first), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        colors.second?.let {
          text.setSpan(ReferenceBackgroundColorSpan(it), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
      }
    editText.invalidate()
    emitPresentationTelemetry(
      "active-reference-restyle",
      false,
      "active-reference-delta",
      (System.nanoTime() - startedAt) / 1_000_000.0
    )
  } finally {
    isApplyingPresentation = false
  }
}

internal fun PrirebexNoteEditorView.referenceRangeMatchesBuffer(
  buffer: CharSequence,
  start: Int,
  end: Int,
  expectedReference: String
): Boolean {
  // Bounds are checked before subSequence, so out-of-range offsets give false instead of throwing.
  // The comparison that follows is exact and case-sensitive.
  if (start < 0 || end <= start || end > buffer.length) {
    return false
  }

  return buffer.subSequence(start, end).toString() == expectedReference
}

internal fun PrirebexNoteEditorView.applySpacerSpans(spannable: Spannable, contentLength: Int) {
  currentSpacers.forEach { spacer ->
    val safeStart = spacer.start.coerceIn(0, contentLength)
    val safeEnd = spacer.end.coerceIn(safeStart, contentLength)
    if (safeEnd <= safeStart) {
      return@forEach
    }

    // The span may extend past the spacer over a following newline. Its height comes from any
    // animation override first, then the model.
    val spanEnd = spacerSpanEnd(spacer, spannable, contentLength)
    val spacerHeightPx = spacerSpanHeightPx(effectiveSpacerHeightDp(spacer), spanEnd, contentLength)
    spannable.setSpan(
      ExactSpacerSpan(spacerHeightPx),
      safeStart,
      spanEnd,
      Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
  }
}

/**
 * Replaces only the ExactSpacerSpan whose bounds exactly match this spacer's, leaving other
 * spacers alone. It skips work during a full pass, then requests layout because line heights
 * change.
 */
internal fun PrirebexNoteEditorView.updateSpacerHeightSpan(spacerId: String, heightDp: Float) {
  if (isApplyingPresentation) {
    return
  }
  val spacer = currentSpacers.firstOrNull { it.id == spacerId } ?: return
  val spannable = editText.text ?: return
  val contentLength = spannable.length
  val safeStart = spacer.start.coerceIn(0, contentLength)
  val safeEnd = spacer.end.coerceIn(safeStart, contentLength)
  if (safeEnd <= safeStart) {
    return
  }

  val spanEnd = spacerSpanEnd(spacer, spannable, contentLength)
  isApplyingPresentation = true
  try {
    spannable.getSpans(safeStart, spanEnd, ExactSpacerSpan::class.java)
      .filter { existing ->
        spannable.getSpanStart(existing) == safeStart && spannable.getSpanEnd(existing) == spanEnd
      }
      .forEach(spannable::removeSpan)
    spannable.setSpan(
      ExactSpacerSpan(spacerSpanHeightPx(heightDp, spanEnd, contentLength)),
      safeStart,
      spanEnd,
      Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
  } finally {
    isApplyingPresentation = false
  }
  editText.requestLayout()
  editText.invalidate()
}

// The spacer span also covers the newline that follows the spacer, if any.
internal fun PrirebexNoteEditorView.spacerSpanEnd(
  spacer: SpacerRange,
  text: CharSequence,
  contentLength: Int
): Int {
  // The end is clamped to 0..length, not to the start. For example, an end of 10 with '\n' at
  // index 10 in 20 characters gives 11, while an end equal to the length stays unchanged.
  val end = spacer.end.coerceIn(0, contentLength)
  return if (end < contentLength && text[end] == '\n') end + 1 else end
}

// Lines that are not last get the extra line spacing added, so subtract it from the target height.
internal fun PrirebexNoteEditorView.spacerSpanHeightPx(
  heightDp: Float,
  spanEnd: Int,
  contentLength: Int
): Int {
  // For example, 20dp at density 2 targets 40px. With a line height of 24 and a font size of 16, 16px
  // is subtracted unless the span reaches the end, giving 24.
  val targetHeightPx = max(1f, heightDp * resources.displayMetrics.density).toInt()
  // Without a line height, the font size is used instead, which makes the compensation 0.
  val lineHeightSp = currentLineHeightSp ?: currentFontSizeSp
  val fontLineHeightPx = (max(0f, lineHeightSp - currentFontSizeSp) * resources.displayMetrics.scaledDensity).toInt()
  val compensationPx = if (spanEnd >= contentLength) 0 else fontLineHeightPx
  return targetHeightPx - compensationPx
}

internal fun PrirebexNoteEditorView.effectiveSpacerHeightDp(spacer: SpacerRange): Float {
  // An override, while present, wins over the model height. clearSettledSpacerHeightOverride
  // removes it.
  return spacerHeightOverridesDp[spacer.id] ?: spacer.heightDp
}

internal fun PrirebexNoteEditorView.cancelSpacerHeightAnimation(spacerId: String, status: String) {
  // The entry is removed first, so a second cancel for the same id returns with no event.
  // Listeners are detached before cancel, so only this method reports the outcome.
  val active = spacerHeightAnimators.remove(spacerId) ?: return
  active.animator.removeAllUpdateListeners()
  active.animator.removeAllListeners()
  active.animator.cancel()
  emitSpacerAnimationComplete(spacerId, active.animationId, active.targetHeightDp, status)
}

internal fun PrirebexNoteEditorView.clearSettledSpacerHeightOverride(spacerId: String, targetHeightDp: Float) {
  val spacer = currentSpacers.firstOrNull { it.id == spacerId } ?: return
  // The override is dropped only once the model reaches the target within 0.01dp. For example,
  // 24.005 against 24 clears it, while 23.9 keeps the override in force.
  if (abs(spacer.heightDp - targetHeightDp) < 0.01f) {
    spacerHeightOverridesDp.remove(spacerId)
  }
}

internal fun PrirebexNoteEditorView.emitSpacerAnimationComplete(
  spacerId: String,
  animationId: String,
  targetHeightDp: Float,
  status: String
) {
  onSpacerAnimationComplete(
    mapOf(
      "spacerId" to spacerId,
      "animationId" to animationId,
      "targetHeight" to targetHeightDp,
      "status" to status
    )
  )
}

internal fun PrirebexNoteEditorView.blockTypography(blockType: String): BlockTypography {
  // Heading sizes are fixed regardless of the base font. With base 16sp and no line height, a
  // quote gets 17sp and 16 × 1.55 + 4 = 28.8sp. Other types keep the base line height, which may
  // be null and then adds no FixedLineHeightSpan.
  return when (blockType) {
    "heading1" -> BlockTypography(28f, 32f, Typeface.NORMAL)
    "heading2" -> BlockTypography(24f, 28f, Typeface.NORMAL)
    "heading3" -> BlockTypography(20f, 24f, Typeface.NORMAL)
    "quote", "blockquote" -> BlockTypography(
      fontSizeSp = currentFontSizeSp + 1f,
      lineHeightSp = (currentLineHeightSp ?: (currentFontSizeSp * 1.55f)) + 4f,
      textStyle = Typeface.ITALIC
    )
    else -> BlockTypography(currentFontSizeSp, currentLineHeightSp, Typeface.NORMAL)
  }
}

internal fun PrirebexNoteEditorView.resolveBaseTypeface(): Typeface {
  // A null or blank family falls back to Typeface.DEFAULT. Otherwise the name is passed to
  // Typeface.create.
  return currentFontFamily?.takeIf { it.isNotBlank() }?.let { Typeface.create(it, Typeface.NORMAL) }
    ?: Typeface.DEFAULT
}

internal fun PrirebexNoteEditorView.referenceColors(state: String): Pair<Int, Int?> {
  // Unknown states use the default reference colors. A null background means no background span is
  // set.
  return when (state) {
    "active" -> currentActiveReferenceTextColor to currentActiveReferenceBackgroundColor
    "expanded" -> currentExpandedReferenceTextColor to currentExpandedReferenceBackgroundColor
    else -> currentReferenceTextColor to currentReferenceBackgroundColor
  }
}

/**
 * Reports block and spacer rectangles in dp, offset by the view's position and padding. It returns
 * without emitting when there is no layout, the width is zero, or nothing changed since the last
 * report.
 */
internal fun PrirebexNoteEditorView.emitLayoutMetricsIfNeeded() {
  val layout = editText.layout ?: return
  val contentLength = editText.text?.length ?: 0
  val density = resources.displayMetrics.density
  if (density <= 0f || editText.width <= 0) {
    return
  }

  val topInsetPx = editText.top
  val leftInsetPx = editText.left
  // The content height includes top and bottom padding. For example, a 600px layout with 16px
  // padding each side at density 2 gives 316dp.
  val contentHeightPx = layout.height + editText.paddingTop + editText.paddingBottom
  val contentHeight = contentHeightPx / density
  val blocks = mutableListOf<Map<String, Any>>()
  val spacers = mutableListOf<Map<String, Any>>()
  // Only emit when the measured geometry actually changed.
  val signatureParts = mutableListOf("w:${editText.width}", "c:$contentHeightPx")
  currentBlocks.forEach { block ->
    val start = block.start.coerceIn(0, contentLength)
    val end = block.end.coerceIn(start, contentLength)
    if (end > start) {
      val startLine = layout.getLineForOffset(start)
      // end - 1 keeps a block that ends just after its newline from reaching the next line. For
      // example, in a range of 0..11 with '\n' at 10, offset 11 would already be on the following
      // line.
      val endLine = layout.getLineForOffset((end - 1).coerceAtLeast(start))
      var visualLeft = Float.POSITIVE_INFINITY
      var visualRight = Float.NEGATIVE_INFINITY
      // The block's x and width are the union of its lines' left and right edges. Its height runs
      // from the first line's top to the last line's bottom.
      for (line in startLine..endLine) {
        visualLeft = min(visualLeft, layout.getLineLeft(line))
        visualRight = max(visualRight, layout.getLineRight(line))
      }
      val visibleX = leftInsetPx + editText.paddingLeft + visualLeft
      val visibleY = topInsetPx + editText.paddingTop + layout.getLineTop(startLine)
      val visibleWidth = max(0f, visualRight - visualLeft)
      val visibleHeight = max(0, layout.getLineBottom(endLine) - layout.getLineTop(startLine))
      blocks += mapOf(
        "id" to block.id,
        "x" to visibleX / density,
        "y" to visibleY / density,
        "width" to visibleWidth / density,
        "height" to visibleHeight / density
      )
      // x and width are truncated in the signature, so sub-pixel shifts alone do not trigger a new
      // report.
      signatureParts += "b:${block.id}:${visibleX.toInt()}:${visibleY}:${visibleWidth.toInt()}:${visibleHeight}"
    }
  }
  currentSpacers.forEach { spacer ->
    val start = spacer.start.coerceIn(0, contentLength)
    val end = spacer.end.coerceIn(start, contentLength)
    if (end > start) {
      // A spacer spans the full padded width but only its first line's height.
      val startLine = layout.getLineForOffset(start)
      val x = leftInsetPx + editText.paddingLeft
      val y = topInsetPx + editText.paddingTop + layout.getLineTop(startLine)
      val availableWidth = max(0, editText.width - editText.paddingLeft - editText.paddingRight)
      val height = max(0, layout.getLineBottom(startLine) - layout.getLineTop(startLine))
      spacers += mapOf(
        "id" to spacer.id,
        "x" to x / density,
        "y" to y / density,
        "width" to availableWidth / density,
        "height" to height / density
      )
      signatureParts += "s:${spacer.id}:$x:$y:$availableWidth:$height"
    }
  }
  val signature = signatureParts.joinToString("|")
  if (signature == lastLayoutMetricsSignature) {
    return
  }
  lastLayoutMetricsSignature = signature
  onLayoutMetrics(
    mapOf(
      "layoutRevision" to currentLayoutRevision,
      "blocks" to blocks,
      "spacers" to spacers,
      "contentHeight" to contentHeight
    )
  )
}

internal fun PrirebexNoteEditorView.computeCaretRect(): CaretRect {
  // Without a layout or a selection, a zero rect is returned.
  val layout = editText.layout ?: return CaretRect(0f, 0f, 0f, 0f)
  val selectionStart = Selection.getSelectionStart(editText.text)
  if (selectionStart < 0) {
    return CaretRect(0f, 0f, 0f, 0f)
  }
  val line = layout.getLineForOffset(selectionStart)
  val primaryX = layout.getPrimaryHorizontal(selectionStart)
  // Coordinates are measured from the view's padding edge. Unlike layout metrics, they do not
  // include editText.left or top, and the 2px caret width is also converted to dp.
  val caretX = primaryX + editText.paddingLeft
  val caretTop = (layout.getLineTop(line) + editText.paddingTop).toFloat()
  val caretBottom = (layout.getLineBottom(line) + editText.paddingTop).toFloat()
  val density = resources.displayMetrics.density
  return CaretRect(
    x = caretX / density,
    y = caretTop / density,
    width = 2f / density,
    height = (caretBottom - caretTop) / density
  )
}

internal fun PrirebexNoteEditorView.emitCaretRectChangeIfNeeded() {
  val next = computeCaretRect()
  // The rect is emitted only when it differs from the last one sent, and it is stored before the
  // callback runs.
  if (next == previousCaretRect) {
    return
  }
  previousCaretRect = next
  onCaretRectChange(
    mapOf(
      "x" to next.x,
      "y" to next.y,
      "width" to next.width,
      "height" to next.height
    )
  )
}
