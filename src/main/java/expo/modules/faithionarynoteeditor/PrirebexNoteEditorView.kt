/*
 * Hosts one multi-line input inside an Expo view, keeps currentText in step with its buffer, and
 * reports typing, selection, focus, keys, taps and layout to JavaScript through the event
 * dispatchers declared at the top. Props arrive through the setters, which normalize values, skip
 * unchanged ones and mostly just call markPresentationDirty, so restyling waits for
 * applyPresentationIfNeeded. A native edit moves through the TextWatcher in three steps:
 * beforeTextChanged saves the old text and composition flag, onTextChanged records the changed
 * range, and afterTextChanged uses and clears that state before emitting the confirmed change.
 * Spacer heights can be animated; running animators are kept per spacer id, paused while composing
 * text is present and resumed by the composition-finished callback.
 */
package expo.modules.faithionarynoteeditor

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.Selection
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import kotlin.math.abs

class PrirebexNoteEditorView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  /**
   * Each dispatcher is called as a function with a map payload, which becomes the event sent to
   * the JavaScript side.
   */
  internal val onChangeText by EventDispatcher()
  internal val onConfirmedDelta by EventDispatcher()
  internal val onNativeSelection by EventDispatcher()
  internal val onCommandAck by EventDispatcher()
  internal val onSnapshot by EventDispatcher()
  internal val onReturnIntent by EventDispatcher()
  internal val onBackspaceIntent by EventDispatcher()
  internal val onSelectionChange by EventDispatcher()
  internal val onEditorKeyPress by EventDispatcher()
  internal val onEditorSubmit by EventDispatcher()
  internal val onReferencePress by EventDispatcher()
  internal val onCaretRectChange by EventDispatcher()
  internal val onEditorTap by EventDispatcher()
  internal val onInputTelemetry by EventDispatcher()
  internal val onLayoutMetrics by EventDispatcher()
  internal val onSpacerAnimationComplete by EventDispatcher()
  internal val onEditorFocus by EventDispatcher()
  internal val onEditorBlur by EventDispatcher()

  /**
   * The only child view; every listener below is attached to it before it is added in init.
   */
  internal val editText = PrirebexNoteEditorInput(context)

  internal var previousCaretRect: CaretRect? = null
  internal var currentText = ""
  /**
   * currentDocumentRevision is the value from props, while nativeDocumentRevision only advances in
   * setDocumentRevision and is reset to the prop value when the session changes.
   */
  internal var currentDocumentRevision = 0
  internal var currentLayoutRevision = 0
  internal var nativeDocumentRevision = 0
  /**
   * Restarted at 0 whenever setSessionId switches to a different session.
   */
  internal var nativeEventSequence = 0
  internal var inputTelemetrySequence = 0
  internal var debugTelemetryEnabled = false
  /**
   * While either flag is true, all three TextWatcher callbacks and the selection listener return
   * at once, so buffer changes made by the code itself are not reported as user edits.
   */
  internal var isApplyingPresentation = false
  internal var isRepairingReferenceEdit = false
  internal var pendingReferenceRepairs: List<Pair<Int, Int>>? = null
  internal var pendingReferenceRepairCaretBase = 0
  internal var pendingAtomicReferenceDeleteRange: Pair<Int, Int>? = null
  /**
   * The pendingNativeEdit fields are filled by beforeTextChanged and onTextChanged and cleared in
   * afterTextChanged, so each value describes at most one edit in progress.
   */
  internal var pendingNativeEditBeforeText: String? = null
  internal var pendingNativeEditHadComposition = false
  internal var pendingNativeEditRangeStart: Int? = null
  internal var pendingNativeEditRangeEnd: Int? = null
  internal var pendingNativeEditNextEnd: Int? = null
  /**
   * The caret expected right after an edit, that is, the end of the inserted text. When the
   * selection listener sees exactly this pair, it skips snapping once and clears the value. A
   * touch down also clears it.
   */
  internal var pendingNativeEditSelectionAllowance: Pair<Int, Int>? = null
  internal var lastLayoutMetricsSignature: String? = null
  internal var compositionWasActive = false
  internal var pendingReferenceRestore: PendingReferenceRestore? = null
  internal var pendingSelectionOverride: Pair<Int, Int>? = null
  internal var pendingSelectionIntentId: Int? = null
  internal var isSnappingSelection = false
  /**
   * Holds the selection before the current change; the selection listener passes it to
   * snappedSelection as the previous selection.
   */
  internal var lastSelectionForSnapDirection = 0 to 0
  internal var textBufferDirty = false
  internal var presentationDirty = false
  internal var presentationPassCount = 0
  internal var bufferReplacementCount = 0
  internal var currentMarks: List<MarkRange> = emptyList()
  internal var currentReferences: List<ReferenceRange> = emptyList()
  internal var currentActiveReferenceIds: Set<String> = emptySet()
  internal var currentBlocks: List<BlockRange> = emptyList()
  internal var currentSpacers: List<SpacerRange> = emptyList()
  /**
   * Live or settled height per spacer id. It takes precedence over SpacerRange.heightDp as the
   * start value of the next animation, and its entry is dropped when the spacer leaves the props.
   */
  internal val spacerHeightOverridesDp: MutableMap<String, Float> = linkedMapOf()
  /**
   * At most one animator per spacer id: animateSpacerHeight cancels the old one before storing a
   * new one, and onDetachedFromWindow clears the map.
   */
  internal val spacerHeightAnimators: MutableMap<String, SpacerHeightAnimator> = linkedMapOf()
  internal var currentTextColor = Color.BLACK
  internal var currentSelectionColor: Int? = null
  /**
   * The text-color setters fall back to another color when given null, while the background-color
   * setters keep null as given.
   */
  internal var currentReferenceTextColor = Color.BLACK
  internal var currentReferenceBackgroundColor: Int? = null
  internal var currentActiveReferenceTextColor = Color.BLACK
  internal var currentActiveReferenceBackgroundColor: Int? = null
  internal var currentExpandedReferenceTextColor = Color.BLACK
  internal var currentExpandedReferenceBackgroundColor: Int? = null
  internal var currentHighlightTextColor = Color.BLACK
  internal var currentHighlightBackgroundColor: Int? = null
  internal var currentQuoteTextColor = Color.BLACK
  internal var currentQuoteBackgroundColor: Int? = null
  internal var currentQuoteRuleColor = Color.GRAY
  internal var currentFontFamily: String? = null
  internal var currentFontSizeSp = 18f
  internal var currentLineHeightSp: Float? = null
  /**
   * A blank or null session id becomes this value in setSessionId.
   */
  internal var currentSessionId: String = "legacy"
  internal var currentDocumentIdentity: String = ""
  internal var currentProtocolMode: String = "legacy"
  internal var currentInputMode: String = "text"
  internal var currentReferenceEntryPhase: String = "inactive"
  internal var currentSubmitBehavior: String? = null
  internal var keyboardFocusRequestGeneration = 0
  /**
   * While true, key events and editor actions are consumed with only a telemetry event. The input
   * reads this field through a lambda, so changes take effect without rewiring.
   */
  internal var inputTransactionGuarded = false
  internal var isEditableText = true
  /**
   * Captured on ACTION_DOWN, before the platform moves the caret, so that a reference tap can put
   * the selection back afterwards.
   */
  internal var selectionBeforeReferenceTap: Pair<Int, Int> = 0 to 0
  /**
   * Used as the previous text when beforeTextChanged got a null sequence or did not run for an
   * edit. setSessionId seeds it from the buffer.
   */
  internal var lastConfirmedNativeText: String = ""

  init {
    editText.apply {
      layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
      background = null
      // Padding is in pixels; the touch handler subtracts paddingLeft and paddingTop to reach
      // layout coordinates.
      setPadding(0, 20, 0, 20)
      gravity = Gravity.TOP or Gravity.START
      setSingleLine(false)
      inputType =
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
          InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
      setHorizontallyScrolling(false)
      isVerticalScrollBarEnabled = false
      isHorizontalScrollBarEnabled = false
      isNestedScrollingEnabled = false
      overScrollMode = View.OVER_SCROLL_NEVER
      setTextColor(currentTextColor)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, currentFontSizeSp)
      hint = null
      // The input can call these two handlers directly, and the key listener calls the same
      // methods for DEL and ENTER, so both paths share one behavior.
      semanticBackspaceListener = { consumeSemanticBackspaceAtBlockStart() }
      submitListener = { consumeReferenceEntrySubmit() }
      // The order matters. First the "committed" transition is emitted, only if composition was
      // tracked and no composing text is left. Then any deferred presentation pass runs. Last,
      // spacer animators that were paused during composition resume.
      compositionFinishedListener = {
        if (compositionWasActive && !hasComposingText(text)) {
          emitCompositionTransition("committed")
        }
        if (presentationDirty && !hasComposingText(text)) {
          applyPresentationIfNeeded()
        }
        spacerHeightAnimators.values.forEach { active ->
          if (active.animator.isPaused) {
            active.animator.resume()
          }
        }
      }
      // Reads the outer field at call time, so setInputTransactionGuarded changes apply
      // immediately.
      inputTransactionGuarded = { this@PrirebexNoteEditorView.inputTransactionGuarded }
      generatedPrefixInputGuard = {
        snapSelectionOutsideBlockPrefixForInput()
      }
      addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
          if (isApplyingPresentation || isRepairingReferenceEdit) return
          // If the platform passes null, the last confirmed text stands in as the pre-edit
          // snapshot.
          pendingNativeEditBeforeText = s?.toString() ?: lastConfirmedNativeText
          // The IME drops the composing span before it replaces composed text: keep the tracked state.
          pendingNativeEditHadComposition = hasComposingText(editText.text) || compositionWasActive
          // Any native edit drops a pending selected-text backspace, so a stale one cannot fire on
          // a later key.
          editText.clearPendingSelectedBackspace()
          emitInputTelemetry(
            "before-text-changed",
            rangeStart = start,
            rangeEnd = start + count,
            beforeCount = count,
            afterCount = after,
            textLength = s?.length
          )
          // It runs last, so the `?: return` for a null sequence skips only the repair recording
          // and none of the steps above.
          recordReferenceRepairs(s ?: return, start, count, after)
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
          if (isApplyingPresentation || isRepairingReferenceEdit) return
          // Example: replacing 3 characters at offset 5 with 1 gives start 5, before 3 and count
          // 1, so RangeEnd is 8, NextEnd is 6 and the selection allowance is (6, 6).
          pendingNativeEditRangeStart = start
          pendingNativeEditRangeEnd = start + before
          pendingNativeEditNextEnd = start + count
          pendingNativeEditSelectionAllowance =
            (start + count) to (start + count)
          val changedText = if (s != null && count > 0) {
            // coerceAtMost keeps the substring inside s even if count runs past its length.
            s.subSequence(start, (start + count).coerceAtMost(s.length)).toString()
          } else {
            null
          }
          emitInputTelemetry(
            "on-text-changed",
            rangeStart = start,
            rangeEnd = start + before,
            replacementText = changedText,
            insertedText = changedText,
            beforeCount = before,
            count = count,
            textLength = s?.length
          )
        }

        override fun afterTextChanged(s: Editable?) {
          if (isApplyingPresentation || isRepairingReferenceEdit) return
          // Runs before s is read into currentText, so currentText reflects s after this call.
          applyPendingReferenceRepairs(s)
          val previousText = pendingNativeEditBeforeText
            ?: lastConfirmedNativeText
          // When beforeTextChanged ran for this edit, its composition snapshot is used; otherwise
          // the tracked compositionWasActive flag is used.
          val wasComposing = pendingNativeEditBeforeText?.let { pendingNativeEditHadComposition }
            ?: compositionWasActive
          val editStart = pendingNativeEditRangeStart
          val editEnd = pendingNativeEditRangeEnd
          val expectedSelectionEnd = pendingNativeEditNextEnd
          // The pending edit state is cleared here, so each recorded range is used for exactly one
          // confirmed change.
          pendingNativeEditBeforeText = null
          pendingNativeEditRangeStart = null
          pendingNativeEditRangeEnd = null
          pendingNativeEditNextEnd = null
          currentText = s?.toString() ?: ""
          emitConfirmedBufferChange(
            previousText,
            wasComposing,
            editStart,
            editEnd,
            expectedSelectionEnd
          )
          // Only "legacy" and "shadow" modes receive the full text on every change.
          if (currentProtocolMode != "delta") {
            onChangeText(mapOf("text" to currentText))
          }
          emitInputTelemetry("after-text-changed", textLength = currentText.length)
          emitCaretRectChangeIfNeeded()
          // The presentation pass is posted so that it runs after the TextWatcher returns rather
          // than inside it. While composing text remains, compositionFinishedListener runs the
          // pass instead.
          if (presentationDirty && !hasComposingText(s)) {
            editText.post {
              applyPresentationIfNeeded()
            }
          }
        }
      })
      // The last selection is recorded even during presentation, repair or snapping, so the
      // previous selection stays accurate for the next user change.
      selectionChangedListener = { start, end ->
        val previousSelection = lastSelectionForSnapDirection
        lastSelectionForSnapDirection = start to end
        if (!isApplyingPresentation && !isRepairingReferenceEdit && !isSnappingSelection) {
          val selectionMatchesPendingEdit =
            pendingNativeEditSelectionAllowance == (start to end)
          if (selectionMatchesPendingEdit) {
            pendingNativeEditSelectionAllowance = null
          }
          // No snapping happens while composing, or when the selection is exactly the caret the
          // last edit was expected to leave.
          val safeSelection = if (hasComposingText(text) || selectionMatchesPendingEdit) {
            null
          } else {
            snappedSelection(start, end, previousSelection)
          }
          if (safeSelection != null) {
            // setSelection calls this listener again; the flag makes that nested call skip its
            // work, and finally resets the flag even if setSelection throws.
            isSnappingSelection = true
            try {
              val textLength = text?.length ?: 0
              // Example: with a length of 10 and a snapped pair (12, 4), safeStart is 10 and
              // safeEnd is coerced into 10..10, so it is also 10.
              val safeStart = safeSelection.first.coerceIn(0, textLength)
              val safeEnd = safeSelection.second.coerceIn(safeStart, textLength)
              setSelection(safeStart, safeEnd)
            } finally {
              isSnappingSelection = false
            }
            // Replaces the clamped pair stored by the nested callback with the snapped pair
            // itself.
            lastSelectionForSnapDirection = safeSelection
            emitInputTelemetry(
              "selection-snapped",
              requestedSelectionStart = safeSelection.first,
              requestedSelectionEnd = safeSelection.second
            )
            emitSelectionChangeProtocol(safeSelection.first, safeSelection.second)
          } else {
            emitInputTelemetry("selection-changed")
            emitSelectionChangeProtocol(start, end)
          }
          emitCaretRectChangeIfNeeded()
        }
      }
      setOnFocusChangeListener { _, hasFocus ->
        if (hasFocus) {
          emitInputTelemetry("did-begin-editing")
          onEditorFocus(emptyMap())
        } else {
          editText.clearPendingSelectedBackspace()
          // Losing focus while composition was tracked is reported as a cancelled composition.
          if (compositionWasActive) {
            emitCompositionTransition("cancelled")
          }
          emitInputTelemetry("did-end-editing")
          onEditorBlur(emptyMap())
        }
      }
      setOnKeyListener { _, keyCode, event ->
        if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
        if (this@PrirebexNoteEditorView.inputTransactionGuarded) {
          emitInputTelemetry("input-transaction-guard")
          return@setOnKeyListener true
        }
        when (keyCode) {
          KeyEvent.KEYCODE_DEL -> {
            // DEL is tried in order: selected-text backspace, then the block-start backspace, and
            // only then the legacy key event. Falling through returns false, so the platform still
            // deletes.
            if (editText.consumeSelectedTextBackspace()) {
              emitInputTelemetry("selected-backspace-consumed")
              return@setOnKeyListener true
            }
            if (consumeSemanticBackspaceAtBlockStart()) return@setOnKeyListener true
            if (currentProtocolMode != "delta") {
              onEditorKeyPress(mapOf("key" to "Backspace"))
            }
          }
          KeyEvent.KEYCODE_ENTER -> {
            editText.clearPendingSelectedBackspace()
            if (consumeReferenceEntrySubmit()) {
              return@setOnKeyListener true
            }
            if (currentProtocolMode != "delta") {
              onEditorKeyPress(mapOf("key" to "Enter"))
            }
          }
          else -> editText.clearPendingSelectedBackspace()
        }
        // False lets the key reach the input's own handling, even after onEditorKeyPress was
        // emitted.
        false
      }
      setOnEditorActionListener { _, actionId, _ ->
        if (this@PrirebexNoteEditorView.inputTransactionGuarded) {
          emitInputTelemetry("input-transaction-guard")
          return@setOnEditorActionListener true
        }
        // DONE first goes to reference-entry submit. Only when that does not consume it, and
        // submitBehavior is "submit", are Enter and submit emitted.
        if (
          actionId == EditorInfo.IME_ACTION_DONE &&
          consumeReferenceEntrySubmit()
        ) {
          return@setOnEditorActionListener true
        }
        if (currentSubmitBehavior == "submit" && actionId == EditorInfo.IME_ACTION_DONE) {
          onEditorKeyPress(mapOf("key" to "Enter"))
          onEditorSubmit(emptyMap())
          true
        } else {
          false
        }
      }
      setOnTouchListener { _, event ->
        if (event.action == MotionEvent.ACTION_DOWN) {
          pendingNativeEditSelectionAllowance = null
          // Selection getters return -1 when there is no selection, so the values are coerced to
          // at least 0 and the end to at least the start.
          val tapStart = Selection.getSelectionStart(text).coerceAtLeast(0)
          val tapEnd = Selection.getSelectionEnd(text).coerceAtLeast(tapStart)
          selectionBeforeReferenceTap = tapStart to tapEnd
        }
        if (event.action != MotionEvent.ACTION_UP) {
          return@setOnTouchListener false
        }
        val currentText = text ?: return@setOnTouchListener false
        val currentLayout = layout ?: return@setOnTouchListener false
        // Converts to layout coordinates. Example: event.y 150, paddingTop 20 and scrollY 300 give
        // y 430.
        val x = event.x.toInt() - paddingLeft + scrollX
        val y = event.y.toInt() - paddingTop + scrollY
        // Taps left of or above the padded content return false without emitting onEditorTap.
        if (x < 0 || y < 0) return@setOnTouchListener false
        // y is clamped into the layout height, so a tap below the last line maps to the last line.
        val line = currentLayout.getLineForVertical(y.coerceIn(0, maxOf(0, currentLayout.height - 1)))
        val offset = currentLayout.getOffsetForHorizontal(line, x.toFloat()).coerceIn(0, currentText.length)
        val lineLeft = currentLayout.getLineLeft(line)
        val lineRight = currentLayout.getLineRight(line)
        val lineTop = currentLayout.getLineTop(line).toFloat()
        val lineBottom = currentLayout.getLineBottom(line).toFloat()
        // A tap counts as inside a glyph when it lies within the line's horizontal extent and
        // between its top and bottom.
        val insideGlyph = x.toFloat() >= lineLeft && x.toFloat() <= lineRight && y.toFloat() >= lineTop && y.toFloat() <= lineBottom
        val match = currentText.getSpans(offset, offset, ReferenceSpan::class.java).firstOrNull()
        val density = resources.displayMetrics.density
        val tapRestoreSelection = selectionBeforeReferenceTap
        // Emitted for every ACTION_UP that reaches here, before any reference handling.
        // Coordinates are divided by density to give dp.
        onEditorTap(mapOf(
          "offset" to offset,
          "x" to event.x / density,
          "y" to event.y / density,
          "kind" to if (match != null) "reference" else if (insideGlyph) "text" else "outside",
          "insideGlyph" to insideGlyph,
          "selectionStart" to Selection.getSelectionStart(currentText).coerceAtLeast(0),
          "selectionEnd" to Selection.getSelectionEnd(currentText)
            .coerceAtLeast(Selection.getSelectionStart(currentText).coerceAtLeast(0)),
          "selectionBeforeTapStart" to tapRestoreSelection.first,
          "selectionBeforeTapEnd" to tapRestoreSelection.second
        ))
        // A tap on plain text returns false, so the input positions the caret as usual.
        if (match == null) {
          false
        } else {
          val start = currentText.getSpanStart(match)
          val end = currentText.getSpanEnd(match)
          val rangeStartLine = currentLayout.getLineForOffset(start)
          // end - 1 picks the line that holds the last character, because the end offset itself
          // can fall on the next line. maxOf keeps an empty span on its start line.
          val rangeEndLine = currentLayout.getLineForOffset(maxOf(start, end - 1))
          var left = Float.MAX_VALUE
          var right = Float.MIN_VALUE
          var top = Float.MAX_VALUE
          var bottom = Float.MIN_VALUE
          // Builds the union of the per-line extents. A span wrapping onto a second line takes its
          // left edge from whichever line starts further left.
          for (lineIndex in rangeStartLine..rangeEndLine) {
            val lineStartOffset = maxOf(start, currentLayout.getLineStart(lineIndex))
            val lineEndOffset = maxOf(lineStartOffset, minOf(end, currentLayout.getLineEnd(lineIndex)))
            val startX = currentLayout.getPrimaryHorizontal(lineStartOffset)
            val endX = currentLayout.getPrimaryHorizontal(lineEndOffset)
            left = minOf(left, startX, endX)
            right = maxOf(right, startX, endX)
            top = minOf(top, currentLayout.getLineTop(lineIndex).toFloat())
            bottom = maxOf(bottom, currentLayout.getLineBottom(lineIndex).toFloat())
          }
          // The rectangle is reported in dp relative to this view, with padding added back.
          onReferencePress(mapOf(
            "id" to match.id,
            "reference" to match.reference,
            "start" to start,
            "end" to end,
            "x" to (left + paddingLeft) / density,
            "y" to (paddingTop + top) / density,
            "width" to maxOf(0f, right - left) / density,
            "height" to maxOf(0f, bottom - top) / density,
            "selectionBeforeTapStart" to tapRestoreSelection.first,
            "selectionBeforeTapEnd" to tapRestoreSelection.second
          ))
          // Posted so the pre-tap selection is restored after the current touch event finishes. It
          // is clamped to the length of the text at that moment.
          editText.post {
            val safeText = this.text
            val safeLength = safeText?.length ?: 0
            val safeStart = tapRestoreSelection.first.coerceIn(0, safeLength)
            val safeEnd = tapRestoreSelection.second.coerceIn(safeStart, safeLength)
            setSelection(safeStart, safeEnd)
          }
          // True consumes the up event, so the input's own tap handling does not run for a
          // reference.
          true
        }
      }
    }
    addView(editText)
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    // Runs after every layout pass. Several setters set lastLayoutMetricsSignature to null when
    // layout inputs change.
    emitLayoutMetricsIfNeeded()
  }

  override fun onDetachedFromWindow() {
    // Listeners are removed before cancel, because cancel ends the animator and would otherwise
    // run the update and completion logic on a detached view.
    spacerHeightAnimators.values.forEach { active ->
      active.animator.removeAllUpdateListeners()
      active.animator.removeAllListeners()
      active.animator.cancel()
    }
    spacerHeightAnimators.clear()
    super.onDetachedFromWindow()
  }

  fun setSessionId(sessionId: String?) {
    // Blank ids count as "legacy". An unchanged id leaves all state alone, while a new one resets
    // the event sequence, composition flag and every pending edit and selection value, so nothing
    // carries across sessions.
    val normalized = sessionId?.takeUnless { it.isBlank() } ?: "legacy"
    if (normalized == currentSessionId) return
    currentSessionId = normalized
    nativeEventSequence = 0
    nativeDocumentRevision = currentDocumentRevision
    pendingNativeEditBeforeText = null
    pendingNativeEditRangeStart = null
    pendingNativeEditRangeEnd = null
    pendingNativeEditNextEnd = null
    pendingNativeEditSelectionAllowance = null
    pendingSelectionIntentId = null
    compositionWasActive = false
    lastConfirmedNativeText = editText.text?.toString() ?: currentText
  }

  fun setDocumentIdentity(documentIdentity: String?) {
    // Null becomes an empty string, and surrounding whitespace is dropped.
    currentDocumentIdentity = documentIdentity?.trim().orEmpty()
  }

  fun setDocumentRevision(revision: Int?) {
    // Null and negative values become 0. Outside delta mode, nativeDocumentRevision only moves
    // forward, and only when the buffer equals currentText. Example: native 5, prop 7 and equal
    // texts give 7; a prop of 3 leaves 5.
    val normalized = (revision ?: 0).coerceAtLeast(0)
    currentDocumentRevision = normalized
    if (currentProtocolMode != "delta") {
      val hostText = editText.text?.toString().orEmpty()
      if (hostText == currentText && normalized >= nativeDocumentRevision) {
        nativeDocumentRevision = normalized
      }
    }
  }

  fun setProtocolMode(mode: String?) {
    // Any unrecognized mode, null included, becomes "legacy".
    currentProtocolMode = when (mode) {
      "shadow" -> "shadow"
      "delta" -> "delta"
      else -> "legacy"
    }
  }

  fun setText(text: String?) {
    val nextText = text ?: ""
    // In delta mode a prop that differs from the buffer is ignored. A matching prop still goes
    // through the currentText comparison below.
    if (currentProtocolMode == "delta") {
      val hostText = editText.text?.toString().orEmpty()
      if (nextText != hostText) {
        // In delta mode the native buffer owns the text; only a matching prop is accepted.
        return
      }
    }
    if (nextText == currentText) return
    currentText = nextText
    // The buffer is not written here; the new text waits for the presentation pass marked dirty by
    // this call.
    markPresentationDirty(true)
  }

  fun setMarks(marks: List<Map<String, Any?>>?) {
    // Entries missing start, end or type are dropped silently, and numbers are truncated with
    // toInt.
    val nextMarks = (marks ?: emptyList()).mapNotNull { raw ->
      val start = (raw["start"] as? Number)?.toInt()
      val end = (raw["end"] as? Number)?.toInt()
      val type = raw["type"]?.toString()
      if (start == null || end == null || type == null) null else MarkRange(start, end, type)
    }
    if (nextMarks == currentMarks) return
    currentMarks = nextMarks
    markPresentationDirty()
  }

  fun setReferences(references: List<Map<String, Any?>>?) {
    val nextReferences = (references ?: emptyList()).mapNotNull { raw ->
      val id = raw["id"]?.toString()
      val start = (raw["start"] as? Number)?.toInt()
      val end = (raw["end"] as? Number)?.toInt()
      val reference = raw["reference"]?.toString()
      if (id == null || start == null || end == null || reference == null) {
        null
      } else {
        ReferenceRange(
          id,
          start,
          end,
          reference,
          raw["state"]?.toString() ?: "collapsed"
        )
      }
    }
    if (nextReferences == currentReferences) return
    currentReferences = nextReferences
    markPresentationDirty()
  }

  fun setActiveReferenceIds(activeReferenceIds: List<String>?) {
    // Blank ids are dropped and duplicates collapse into the set.
    val next = (activeReferenceIds ?: emptyList()).filter(String::isNotBlank).toSet()
    if (next == currentActiveReferenceIds) return

    // Symmetric difference of the two sets. Example: old {a, b} and new {b, c} give dirty {c, a}.
    val dirtyIds = (next - currentActiveReferenceIds) + (currentActiveReferenceIds - next)
    currentActiveReferenceIds = next
    // A full pass is already pending, or composing text must not be disturbed, so the change joins
    // the deferred pass instead of restyling in place.
    if (presentationDirty || hasComposingText(editText.text)) {
      markPresentationDirty()
    } else {
      restyleActiveReferences(dirtyIds)
    }
  }

  fun setBlocks(blocks: List<Map<String, Any?>>?) {
    val nextBlocks = (blocks ?: emptyList()).mapNotNull { raw ->
      val id = raw["id"]?.toString()
      val start = (raw["start"] as? Number)?.toInt()
      val end = (raw["end"] as? Number)?.toInt()
      val type = raw["type"]?.toString()
      if (id == null || start == null || end == null || type == null) {
        null
      } else {
        BlockRange(
          id,
          start,
          end,
          (raw["contentStart"] as? Number)?.toInt() ?: start,
          (raw["contentEnd"] as? Number)?.toInt() ?: end,
          type,
          (raw["indent"] as? Number)?.toInt() ?: 0,
          raw["checked"] as? Boolean ?: false
        )
      }
    }
    if (nextBlocks == currentBlocks) return

    currentBlocks = nextBlocks
    markPresentationDirty()
  }

  fun setSpacers(spacers: List<Map<String, Any?>>?) {
    val nextSpacers = (spacers ?: emptyList()).mapNotNull { raw ->
      val id = raw["id"]?.toString()
      val start = (raw["start"] as? Number)?.toInt()
      val end = (raw["end"] as? Number)?.toInt()
      val height = (raw["height"] as? Number)?.toFloat()
      if (id == null || start == null || end == null || height == null) {
        null
      } else {
        SpacerRange(
          id,
          start,
          end,
          maxOf(1f, height)
        )
      }
    }
    if (nextSpacers == currentSpacers) return
    val nextSpacerIds = nextSpacers.map(SpacerRange::id).toSet()
    // Spacers that are no longer present lose their running animation and their height override.
    currentSpacers
      .map(SpacerRange::id)
      .filterNot(nextSpacerIds::contains)
      .forEach { spacerId ->
        cancelSpacerHeightAnimation(spacerId, "cancelled")
        spacerHeightOverridesDp.remove(spacerId)
      }
    currentSpacers = nextSpacers
    // Spacer changes alter layout, so the metrics signature is cleared before the pass.
    lastLayoutMetricsSignature = null
    markPresentationDirty()
  }

  fun animateSpacerHeight(
    spacerId: String,
    targetHeight: Double,
    durationMs: Double,
    animationId: String
  ) {
    // For an unknown spacer id, completion is emitted at once with status "missing" and the
    // clamped target height.
    val spacer = currentSpacers.firstOrNull { it.id == spacerId }
      ?: run {
        emitSpacerAnimationComplete(
          spacerId,
          animationId,
          maxOf(1f, targetHeight.toFloat()),
          "missing"
        )
        return
      }
    cancelSpacerHeightAnimation(spacerId, "cancelled")
    // An earlier animation's live or settled height takes precedence over the prop height as the
    // start value.
    val from = spacerHeightOverridesDp[spacerId] ?: spacer.heightDp
    val to = maxOf(1f, targetHeight.toFloat())
    val durationMillis = maxOf(0.0, durationMs).toLong()
    // Zero or negative durations, or a change under 0.01 dp, skip animation. Example: 40 to 40.005
    // sets the height at once.
    if (durationMillis == 0L || abs(from - to) < 0.01f) {
      spacerHeightOverridesDp[spacerId] = to
      clearSettledSpacerHeightOverride(spacerId, to)
      lastLayoutMetricsSignature = null
      updateSpacerHeightSpan(spacerId, to)
      // Posted so layout metrics go out before the completion event, and both go out after the
      // span update.
      editText.post {
        emitLayoutMetricsIfNeeded()
        emitSpacerAnimationComplete(spacerId, animationId, to, "completed")
      }
      return
    }

    val animator = ValueAnimator.ofFloat(from, to).apply {
      this.duration = durationMillis
      // A cubic-bezier ease-in curve: the change starts slowly and ends fast.
      interpolator = PathInterpolator(0.4f, 0f, 1f, 1f)
      addUpdateListener { active ->
        // Hold the animation while the IME is composing; it resumes once composition finishes.
        if (hasComposingText(editText.text)) {
          if (!active.isPaused) active.pause()
          return@addUpdateListener
        }
        val value = active.animatedValue as Float
        // The override is stored first and then read back for the span update.
        spacerHeightOverridesDp[spacerId] = value
        updateSpacerHeightSpan(spacerId, spacerHeightOverridesDp[spacerId] ?: spacer.heightDp)
      }
      addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          val current = spacerHeightAnimators[spacerId]
          // Cancelling or replacing an animator also ends it. This check ignores the end of any
          // animator that is no longer the one registered for this spacer and animation id.
          if (current == null || current.animationId != animationId || current.animator !== animation) return
          spacerHeightAnimators.remove(spacerId)
          spacerHeightOverridesDp[spacerId] = to
          clearSettledSpacerHeightOverride(spacerId, to)
          lastLayoutMetricsSignature = null
          updateSpacerHeightSpan(spacerId, to)
          editText.post {
            emitLayoutMetricsIfNeeded()
            emitSpacerAnimationComplete(spacerId, animationId, to, "completed")
          }
        }
      })
    }
    // The animator is registered before start, so the end listener's identity check can find it.
    spacerHeightAnimators[spacerId] = SpacerHeightAnimator(animationId, to, animator)
    animator.start()
  }

  fun setEditable(editable: Boolean?) {
    // Null counts as editable. Only focusability and the cursor follow the flag; long-click,
    // enabled and clickable are set true in both cases.
    isEditableText = editable ?: true
    editText.isFocusable = isEditableText
    editText.isFocusableInTouchMode = isEditableText
    editText.isCursorVisible = isEditableText
    editText.isLongClickable = true
    editText.isEnabled = true
    editText.isClickable = true
    editText.setKeyListener(editText.keyListener)
  }

  fun setInputTransactionGuarded(guarded: Boolean?) {
    inputTransactionGuarded = guarded ?: false
  }

  fun setScrollEnabled(enabled: Boolean?) {
    // Null means scrolling is off. Turning it off also snaps any existing scroll offset back to
    // the origin.
    val shouldScroll = enabled ?: false
    editText.internalScrollEnabled = shouldScroll
    editText.isVerticalScrollBarEnabled = shouldScroll
    editText.isNestedScrollingEnabled = shouldScroll
    editText.overScrollMode = if (shouldScroll) View.OVER_SCROLL_IF_CONTENT_SCROLLS else View.OVER_SCROLL_NEVER
    if (!shouldScroll && (editText.scrollX != 0 || editText.scrollY != 0)) {
      editText.scrollTo(0, 0)
    }
  }

  fun setInputMode(inputMode: String?) {
    // Anything other than "referenceEntry" becomes "text".
    currentInputMode = if (inputMode == "referenceEntry") "referenceEntry" else "text"
  }

  fun setReferenceEntryPhase(phase: String?) {
    // Unknown phases, null included, become "inactive".
    currentReferenceEntryPhase = when (phase) {
      "empty" -> "empty"
      "ready" -> "ready"
      "loading" -> "loading"
      else -> "inactive"
    }
  }

  fun setSubmitBehavior(submitBehavior: String?) {
    currentSubmitBehavior = submitBehavior
  }

  fun setLayoutRevision(layoutRevision: Int?) {
    val normalized = layoutRevision ?: 0
    if (currentLayoutRevision == normalized) return
    currentLayoutRevision = normalized
    // A new revision clears the metrics signature used by emitLayoutMetricsIfNeeded.
    lastLayoutMetricsSignature = null
  }

  fun setReturnKeyType(returnKeyType: String?) {
    // Only "done" gives the DONE action, which the editor-action listener handles; every other
    // value gives NONE.
    editText.imeOptions = if (returnKeyType == "done") {
      EditorInfo.IME_ACTION_DONE
    } else {
      EditorInfo.IME_ACTION_NONE
    }
  }

  fun setDebugTelemetryEnabled(enabled: Boolean?) {
    debugTelemetryEnabled = enabled ?: false
  }

  fun setPlaceholder(placeholder: String?) {
    editText.hint = placeholder
  }

  fun setPlaceholderTextColor(color: Int?) {
    // Null falls back to gray.
    editText.setHintTextColor(color ?: Color.GRAY)
  }

  fun setTextColor(color: Int?) {
    val nextColor = color ?: Color.BLACK
    if (nextColor == currentTextColor) return
    currentTextColor = nextColor
    // Applied to the input at once, and the pass is also marked dirty so that spans picking up
    // this color are refreshed.
    editText.setTextColor(nextColor)
    markPresentationDirty()
  }

  fun setSelectionColor(color: Int?) {
    currentSelectionColor = color
    // A null color leaves the input's current highlight color as it is.
    if (color != null) editText.highlightColor = color
  }

  fun setReferenceTextColor(color: Int?) {
    // Fallbacks are resolved at call time. A null reference text color takes the current text
    // color, and later text-color changes do not update it.
    val next = color ?: currentTextColor
    if (next == currentReferenceTextColor) return
    currentReferenceTextColor = next
    markPresentationDirty()
  }

  fun setReferenceBackgroundColor(color: Int?) {
    if (color == currentReferenceBackgroundColor) return
    currentReferenceBackgroundColor = color
    markPresentationDirty()
  }

  fun setActiveReferenceTextColor(color: Int?) {
    // A null active or expanded color falls back to the reference text color stored at the time of
    // the call.
    val next = color ?: currentReferenceTextColor
    if (next == currentActiveReferenceTextColor) return
    currentActiveReferenceTextColor = next
    markPresentationDirty()
  }

  fun setActiveReferenceBackgroundColor(color: Int?) {
    if (color == currentActiveReferenceBackgroundColor) return
    currentActiveReferenceBackgroundColor = color
    markPresentationDirty()
  }

  fun setExpandedReferenceTextColor(color: Int?) {
    val next = color ?: currentReferenceTextColor
    if (next == currentExpandedReferenceTextColor) return
    currentExpandedReferenceTextColor = next
    markPresentationDirty()
  }

  fun setExpandedReferenceBackgroundColor(color: Int?) {
    if (color == currentExpandedReferenceBackgroundColor) return
    currentExpandedReferenceBackgroundColor = color
    markPresentationDirty()
  }

  fun setHighlightTextColor(color: Int?) {
    val next = color ?: currentTextColor
    if (next == currentHighlightTextColor) return
    currentHighlightTextColor = next
    markPresentationDirty()
  }

  fun setHighlightBackgroundColor(color: Int?) {
    if (color == currentHighlightBackgroundColor) return
    currentHighlightBackgroundColor = color
    markPresentationDirty()
  }

  fun setQuoteTextColor(color: Int?) {
    val next = color ?: currentTextColor
    if (next == currentQuoteTextColor) return
    currentQuoteTextColor = next
    markPresentationDirty()
  }

  fun setQuoteBackgroundColor(color: Int?) {
    if (color == currentQuoteBackgroundColor) return
    currentQuoteBackgroundColor = color
    markPresentationDirty()
  }

  fun setQuoteRuleColor(color: Int?) {
    val next = color ?: currentTextColor
    if (next == currentQuoteRuleColor) return
    currentQuoteRuleColor = next
    markPresentationDirty()
  }

  fun setFontFamily(fontFamily: String?) {
    if (fontFamily == currentFontFamily) return
    currentFontFamily = fontFamily
    markPresentationDirty()
  }

  fun setFontSize(fontSize: Double?) {
    // Null, zero and negative sizes are ignored, and the previous size is kept.
    if (fontSize == null || fontSize <= 0.0) return
    val nextFontSize = fontSize.toFloat()
    if (nextFontSize == currentFontSizeSp) return
    currentFontSizeSp = nextFontSize
    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, nextFontSize)
    markPresentationDirty()
  }

  fun setLineHeight(lineHeight: Double?) {
    // Null and non-positive values clear the custom line height to null.
    val next = lineHeight?.toFloat()?.takeIf { it > 0f }
    if (next == currentLineHeightSp) return
    currentLineHeightSp = next
    markPresentationDirty()
  }

  fun applyPresentationIfNeeded() {
    // A public entry point that does nothing unless a pass was marked dirty.
    if (presentationDirty) {
      applyPresentation()
    }
  }
}
