/*
 * Turns native EditText edits, composition changes, selection moves and Backspace or Return
 * presses into protocol event maps, and keeps the caret out of block prefixes, spacers and the
 * inside of reference spans. After a buffer change, emitConfirmedBufferChange uses confirmedDelta
 * to reduce the before and after strings to one UTF-16 range replacement, persists a snapshot,
 * emits it, and bumps nativeDocumentRevision only when the text changed. nativeEventSequence,
 * nativeDocumentRevision and compositionWasActive are shared across every emitter, and
 * currentProtocolMode decides which events go out ("legacy", "delta", or both for any other
 * value). Reference repairs run in two steps: recordReferenceRepairs reads the text before the
 * edit and plans, and applyPendingReferenceRepairs then changes the edited Editable.
 */
package expo.modules.faithionarynoteeditor

import android.text.Editable
import android.text.Selection
import android.text.Spanned
import android.view.inputmethod.BaseInputConnection
import kotlin.math.abs

/**
 * Selection.getSelectionStart returns -1 when the text has no selection, so the result is clamped
 * to 0.
 */
internal fun PrirebexNoteEditorView.currentSelectionStart(): Int {
    return Selection.getSelectionStart(editText.text).coerceAtLeast(0)
}

/**
 * A reversed selection (end before start) collapses to start here instead of being swapped, so
 * callers always get end >= start.
 */
internal fun PrirebexNoteEditorView.currentSelectionEnd(): Int {
    val start = currentSelectionStart()
    return Selection.getSelectionEnd(editText.text).coerceAtLeast(start)
}

/**
 * Increments before returning, so each call gives a value one higher than the last and no two
 * events share a sequence number.
 */
internal fun PrirebexNoteEditorView.nextNativeEventSequence(): Int {
    nativeEventSequence += 1
    return nativeEventSequence
}

/**
 * 0 and text.length count as boundaries, and offsets outside that range return false. An inner
 * offset fails only when it falls between a high and a low surrogate, e.g. offset 2 in "a😀"
 * (length 3).
 */
internal fun PrirebexNoteEditorView.isUtf16Boundary(text: String, offset: Int): Boolean {
    if (offset <= 0 || offset >= text.length) return offset in 0..text.length
    return !Character.isHighSurrogate(text[offset - 1]) ||
        !Character.isLowSurrogate(text[offset])
}

/**
 * Clamps both ends into the text, then moves any end that splits a surrogate pair forward by one
 * so the pair stays whole. Example: in "😀b", start 1 becomes 2.
 */
internal fun PrirebexNoteEditorView.unicodeSafeSelection(
    text: String,
    start: Int,
    end: Int,
): Pair<Int, Int> {
    val safeStart = start.coerceIn(0, text.length)
    val safeEnd = end.coerceIn(safeStart, text.length)
    val adjustedStart =
        if (isUtf16Boundary(text, safeStart)) safeStart
        else (safeStart + 1).coerceAtMost(text.length)
    val adjustedEnd =
        if (isUtf16Boundary(text, safeEnd)) safeEnd
        else (safeEnd + 1).coerceAtMost(text.length)
    return adjustedStart to adjustedEnd.coerceAtLeast(adjustedStart)
}

/**
 * Returns start and end in before and a replacement so that before[0, start) + replacement +
 * before[end..] equals after. The hints, when valid, keep the prefix and suffix scans out of the
 * range the edit actually touched. If the hinted result does not rebuild after exactly, the plain
 * scan below is used.
 */
internal fun PrirebexNoteEditorView.confirmedDelta(
    before: String,
    after: String,
    rangeStartHint: Int? = null,
    rangeEndHint: Int? = null,
    nextEndHint: Int? = null,
): ConfirmedDelta {
    // The hints describe a replace of before[rangeStartHint, rangeEndHint) by text ending at
    // nextEndHint in after, so all three must fit inside their strings.
    if (
        rangeStartHint != null &&
        rangeEndHint != null &&
        nextEndHint != null &&
        rangeStartHint in 0..rangeEndHint &&
        rangeEndHint <= before.length &&
        nextEndHint in rangeStartHint..after.length
    ) {
        // The prefix may not pass rangeStartHint, so equal characters next to the edit are not
        // absorbed. Example: "a" to "aa" with hints (0, 0, 1) gives prefix 0 and suffix 1, so the
        // result is (0, 0, "a"), not the (1, 1, "a") of the plain scan.
        var prefix = 0
        val hintedPrefixBound = rangeStartHint
            .coerceAtMost(before.length)
            .coerceAtMost(after.length)
        while (
            prefix < hintedPrefixBound &&
            before[prefix] == after[prefix]
        ) {
            prefix += 1
        }
        // Backs the prefix off until it ends on a code point boundary in both strings.
        while (
            prefix > 0 &&
            (
                !isUtf16Boundary(before, prefix) ||
                    !isUtf16Boundary(after, prefix)
                )
        ) {
            prefix -= 1
        }
        // The suffix may not reach into the hinted range: in before it stops at rangeEndHint, and
        // in after it stops at nextEndHint.
        val beforeSuffixLimit = before.length - rangeEndHint
        val afterSuffixLimit = after.length - nextEndHint
        var hintedSuffix = 0
        while (
            hintedSuffix < beforeSuffixLimit &&
            hintedSuffix < afterSuffixLimit &&
            before[before.length - 1 - hintedSuffix] == after[after.length - 1 - hintedSuffix]
        ) {
            hintedSuffix += 1
        }
        var beforeSuffixStart = before.length - hintedSuffix
        var afterSuffixStart = after.length - hintedSuffix
        // A suffix that starts on a low surrogate is pushed forward, which leaves the whole pair
        // inside the replaced range.
        while (beforeSuffixStart < before.length && !isUtf16Boundary(before, beforeSuffixStart)) {
            beforeSuffixStart += 1
        }
        while (afterSuffixStart < after.length && !isUtf16Boundary(after, afterSuffixStart)) {
            afterSuffixStart += 1
        }
        val replacement = after.substring(prefix, afterSuffixStart)
        // This check catches hints that do not match the strings. In that case control falls
        // through to the plain scan.
        if (before.substring(0, prefix) + replacement + before.substring(beforeSuffixStart) == after) {
            return ConfirmedDelta(prefix, beforeSuffixStart, replacement)
        }
    }

    // Plain path: longest common prefix, then the longest common suffix that does not overlap it.
    // Example: "abc" to "abXc" gives prefix 2, suffix 1 and the result (2, 2, "X").
    var prefix = 0
    while (prefix < before.length && prefix < after.length && before[prefix] == after[prefix]) {
        prefix += 1
    }
    while (
        prefix > 0 &&
        (!isUtf16Boundary(before, prefix) || !isUtf16Boundary(after, prefix))
    ) {
        prefix -= 1
    }

    var suffix = 0
    // Limiting the suffix by what is left after the prefix stops the two from overlapping in the
    // shorter string. Identical strings give (length, length, "").
    val maxSuffix = minOf(before.length - prefix, after.length - prefix)
    while (
        suffix < maxSuffix &&
        before[before.length - 1 - suffix] == after[after.length - 1 - suffix]
    ) {
        suffix += 1
    }
    var beforeSuffixStart = before.length - suffix
    var afterSuffixStart = after.length - suffix
    while (beforeSuffixStart < before.length && !isUtf16Boundary(before, beforeSuffixStart)) {
        beforeSuffixStart += 1
    }
    while (afterSuffixStart < after.length && !isUtf16Boundary(after, afterSuffixStart)) {
        afterSuffixStart += 1
    }
    val replacement = after.substring(prefix, afterSuffixStart)
    return ConfirmedDelta(prefix, beforeSuffixStart, replacement)
}

/**
 * Call after the EditText content has changed, with the text from before the change. The phase is
 * "started" when composition appears, "updated" while it continues, and "committed" otherwise,
 * including edits with no composition at all.
 */
internal fun PrirebexNoteEditorView.emitConfirmedBufferChange(
    before: String,
    hadComposition: Boolean,
    rangeStartHint: Int? = null,
    rangeEndHint: Int? = null,
    nextEndHint: Int? = null,
) {
    val text = editText.text?.toString() ?: ""
    val hasComposingText = hasComposingText(editText.text)
    val phase =
        when {
            !hadComposition && hasComposingText -> "started"
            hadComposition && hasComposingText -> "updated"
            else -> "committed"
        }
    // Set before the legacy return, so composition is tracked in every mode.
    compositionWasActive = hasComposingText
    // Legacy mode only records the text as confirmed, with no delta, snapshot or revision change.
    if (currentProtocolMode == "legacy") {
        lastConfirmedNativeText = text
        return
    }
    val delta = confirmedDelta(before, text, rangeStartHint, rangeEndHint, nextEndHint)
    // The revision is read before the increment below, so baseDocumentRevision names the document
    // the delta applies to.
    val revision = nativeDocumentRevision
    val textHash = bufferHash(text)
    // A non-null result must contain "operationId" and "documentIdentity", because getValue throws
    // when a key is missing.
    val durableEnrollment =
        persistDurableSnapshot(
            before,
            text,
            revision,
            delta.start,
            delta.end,
            delta.replacement,
            currentSelectionStart(),
            currentSelectionEnd(),
            phase,
            textHash,
        )
    val payload = mutableMapOf<String, Any?>(
        "sessionId" to currentSessionId,
        "eventSeq" to nextNativeEventSequence(),
        "baseDocumentRevision" to revision,
        "rangeStartUtf16" to delta.start,
        "rangeEndUtf16" to delta.end,
        "replacementText" to delta.replacement,
        "selectionAfter" to
            mapOf(
                "startUtf16" to currentSelectionStart(),
                "endUtf16" to currentSelectionEnd(),
            ),
        "compositionPhase" to phase,
        "bufferHashAfter" to textHash,
    )
    if (durableEnrollment != null) {
        payload["durableOperationId"] = durableEnrollment.getValue("operationId")
        payload["durableDocumentIdentity"] = durableEnrollment.getValue("documentIdentity")
    }
    onConfirmedDelta(payload)
    // Selection-only or no-op commits leave the revision unchanged, and the confirmed text is
    // recorded only after the event has been sent.
    if (before != text) nativeDocumentRevision += 1
    lastConfirmedNativeText = text
}

/**
 * One-shot: fires only if composition was active, and clears the flag even in legacy mode. It
 * sends an empty replacement at the caret, so receivers see a phase change with no text change and
 * no revision bump.
 */
internal fun PrirebexNoteEditorView.emitCompositionTransition(phase: String) {
    if (!compositionWasActive) return
    compositionWasActive = false
    if (currentProtocolMode == "legacy") return
    val text = editText.text?.toString() ?: currentText
    val start = currentSelectionStart()
    val end = currentSelectionEnd()
    onConfirmedDelta(
        mapOf(
            "sessionId" to currentSessionId,
            "eventSeq" to nextNativeEventSequence(),
            "baseDocumentRevision" to nativeDocumentRevision,
            "rangeStartUtf16" to start,
            "rangeEndUtf16" to start,
            "replacementText" to "",
            "selectionAfter" to mapOf("startUtf16" to start, "endUtf16" to end),
            "compositionPhase" to phase,
            "bufferHashAfter" to bufferHash(text),
        ),
    )
}

/**
 * A "delta" mode sends only the protocol event and "legacy" only the old map, while any other mode
 * sends both.
 */
internal fun PrirebexNoteEditorView.emitSelectionChangeProtocol(start: Int, end: Int) {
    if (currentProtocolMode != "delta") {
        onSelectionChange(mapOf("start" to start, "end" to end))
    }
    if (currentProtocolMode != "legacy") {
        val payload = mutableMapOf<String, Any?>(
            "sessionId" to currentSessionId,
            "eventSeq" to nextNativeEventSequence(),
            "documentRevision" to nativeDocumentRevision,
            "selection" to mapOf("startUtf16" to start, "endUtf16" to end),
        )
        // The pending intent id tags only the next native selection event, then it is cleared.
        pendingSelectionIntentId?.let { payload["selectionIntentId"] = it }
        onNativeSelection(payload)
        pendingSelectionIntentId = null
    }
}

/**
 * Returns true (consume the key) only for a collapsed caret, with no composition, inside
 * [block.start, block.contentStart] of some block. Outside legacy mode a Backspace intent goes out
 * for every collapsed caret, with boundary telling whether the key was consumed.
 */
internal fun PrirebexNoteEditorView.consumeSemanticBackspaceAtBlockStart(): Boolean {
    val start = currentSelectionStart()
    val end = currentSelectionEnd()
    if (start != end || hasComposingText(editText.text)) return false
    val atBlockStart = currentBlocks.any { block ->
        start <= block.contentStart && block.start <= start
    }
    if (currentProtocolMode != "legacy") {
        val text = editText.text?.toString() ?: currentText
        onBackspaceIntent(
            mapOf(
                "sessionId" to currentSessionId,
                "eventSeq" to nextNativeEventSequence(),
                "baseDocumentRevision" to nativeDocumentRevision,
                "displaySelectionUtf16" to
                    mapOf("startUtf16" to start, "endUtf16" to end),
                "bufferHash" to bufferHash(text),
                "boundary" to atBlockStart,
            ),
        )
    }
    if (!atBlockStart) return false
    emitInputTelemetry(
        stage = "block-boundary-guard",
        rangeStart = (start - 1).coerceAtLeast(0),
        rangeEnd = start,
    )
    return true
}

/**
 * Both composing ends are -1 when no composing span exists, so either one being >= 0 means there
 * is composition.
 */
internal fun PrirebexNoteEditorView.hasComposingText(editable: Editable?): Boolean {
    if (editable == null) return false
    return (
        BaseInputConnection.getComposingSpanStart(editable) >= 0 ||
            BaseInputConnection.getComposingSpanEnd(editable) >= 0
        )
}

/**
 * Returns the text between the last '@' on the caret's line and the caret, or null when there is
 * no '@' on that line or the query is longer than 96. Example: "hi\n@Jo" with the caret at the end
 * gives "Jo". '\r' also ends a line, and the query may contain spaces.
 */
internal fun PrirebexNoteEditorView.localReferenceQueryAtCaret(): String? {
    val text = editText.text?.toString() ?: currentText
    val caret = currentSelectionStart().coerceIn(0, text.length)
    val prefix = text.substring(0, caret)
    val lineStart = maxOf(prefix.lastIndexOf('\n'), prefix.lastIndexOf('\r')) + 1
    val atStart = prefix.lastIndexOf('@')
    if (atStart < lineStart) return null
    val query = prefix.substring(atStart + 1)
    return query.takeIf { it.length <= 96 }
}

/**
 * Takes over Return when an '@' query is active or the input mode is "referenceEntry". Composition
 * always lets the key through. The phase is "empty" for a blank query, "ready" if the entry phase
 * says so, and "loading" otherwise. The mode gating matches emitSelectionChangeProtocol, and the
 * key is consumed whenever these checks pass.
 */
internal fun PrirebexNoteEditorView.consumeReferenceEntrySubmit(): Boolean {
    if (hasComposingText(editText.text)) return false
    val query = localReferenceQueryAtCaret()
    if (query == null && currentInputMode != "referenceEntry") return false
    val actualQuery = query ?: ""
    val phase = when {
        actualQuery.isBlank() -> "empty"
        currentReferenceEntryPhase == "ready" -> "ready"
        else -> "loading"
    }
    editText.clearPendingSelectedBackspace()
    if (currentProtocolMode != "legacy") {
        val text = editText.text?.toString() ?: currentText
        onReturnIntent(
            mapOf(
                "sessionId" to currentSessionId,
                "eventSeq" to nextNativeEventSequence(),
                "baseDocumentRevision" to nativeDocumentRevision,
                "selection" to
                    mapOf(
                        "startUtf16" to currentSelectionStart(),
                        "endUtf16" to currentSelectionEnd(),
                    ),
                "query" to actualQuery,
                "referenceEntryPhase" to phase,
                "bufferHash" to bufferHash(text),
            ),
        )
    }
    if (currentProtocolMode != "delta") {
        onEditorKeyPress(mapOf("key" to "Enter"))
        onEditorSubmit(emptyMap<String, Any?>())
    }
    return true
}


/**
 * Takes the text before the edit, with count characters at start about to become after characters,
 * and only plans the repairs. Previous plans and the one-shot atomic delete range are cleared
 * first, so nothing leaks into this edit. caretBase is the caret position once the edit is done.
 */
internal fun PrirebexNoteEditorView.recordReferenceRepairs(
    text: CharSequence,
    start: Int,
    count: Int,
    after: Int,
) {
    pendingReferenceRepairs = null
    pendingReferenceRestore = null
    val caretBase = start + after
    pendingReferenceRepairCaretBase = caretBase
    val selectedAtomicDeletion = pendingAtomicReferenceDeleteRange
    pendingAtomicReferenceDeleteRange = null
    // Non-spanned text or an active composition leaves no plan.
    val spanned = text as? Spanned ?: return
    if (hasComposingText(editText.text)) return
    val end = start + count
    // A single backspace into the end of a reference puts the deleted character
    // back and selects the whole reference instead.
    if (after == 0 && count == 1) {
        // The restore only applies to a collapsed caret.
        val selection = Selection.getSelectionStart(editText.text)
        val selectionEnd = Selection.getSelectionEnd(editText.text)
        if (
            selection >= 0 &&
                selection == selectionEnd
        ) {
            // A reference whose last character is exactly the one being deleted and which starts
            // before it.
            val reference =
                spanned
                    .getSpans(start, end, ReferenceSpan::class.java)
                    .firstOrNull { span ->
                        spanned.getSpanEnd(span) == end &&
                            spanned.getSpanStart(span) < start
                    }
            if (reference != null) {
                pendingReferenceRestore =
                    PendingReferenceRestore(
                        deletePosition = start,
                        deletedText = text.subSequence(start, end).toString(),
                        selectStart = spanned.getSpanStart(reference),
                        selectEnd = end,
                    )
                return
            }
        }
    }
    // Positions after the edited range move by delta once the edit is applied, so the right-hand
    // remnants are computed in edited coordinates.
    val delta = after - count
    val ranges = mutableListOf<Pair<Int, Int>>()
    // In edited coordinates, start..start+1 is the space that followed the deleted reference.
    if (
        after == 0 &&
            selectedAtomicDeletion == (start to end) &&
            start > 0 &&
            end < text.length &&
            text[start - 1] == ' ' &&
            text[end] == ' '
    ) {
        // Deleting a selected reference between two spaces also drops one of the spaces.
        ranges.add(start to start + 1)
    }
    // For each reference the edit cuts into, the left remnant (its start is unchanged) and the
    // shifted right remnant are planned for deletion, so no part of it survives. Example:
    // reference 10..20 with 12..15 deleted gives delta -3 and ranges (10, 12) and (12, 17).
    spanned.getSpans(start, end, ReferenceSpan::class.java).forEach { span ->
        val spanStart = spanned.getSpanStart(span)
        val spanEnd = spanned.getSpanEnd(span)
        if (spanStart >= end || spanEnd <= start) return@forEach
        if (spanStart < start) ranges.add(spanStart to start)
        if (spanEnd > end) ranges.add((end + delta) to (spanEnd + delta))
    }
    if (ranges.isEmpty()) return
    // Sorted ascending, so the telemetry below can read the overall span from the first and last
    // entries.
    pendingReferenceRepairs = ranges.sortedBy { it.first }
}

/**
 * Call with the edited Editable. A planned restore wins over repairs. It puts the deleted
 * character back, selects the whole reference and stores that range, so deleting the selection
 * next time counts as the atomic delete that recordReferenceRepairs checks for.
 */
internal fun PrirebexNoteEditorView.applyPendingReferenceRepairs(editable: Editable?) {
    val restore = pendingReferenceRestore
    pendingReferenceRestore = null
    if (editable != null && restore != null) {
        // The flag is set only for the duration of the insert and is reset in finally even if the
        // insert throws.
        isRepairingReferenceEdit = true
        try {
            editable.insert(
                restore.deletePosition.coerceIn(0, editable.length),
                restore.deletedText,
            )
        } finally {
            isRepairingReferenceEdit = false
        }
        emitInputTelemetry(
            stage = "reference-guard-select",
            rangeStart = restore.selectStart,
            rangeEnd = restore.selectEnd,
            textLength = editable.length,
        )
        editText.setSelection(
            restore.selectStart.coerceIn(0, editable.length),
            restore.selectEnd.coerceIn(0, editable.length),
        )
        pendingAtomicReferenceDeleteRange = restore.selectStart to restore.selectEnd
        return
    }
    val ranges = pendingReferenceRepairs
    pendingReferenceRepairs = null
    if (editable == null || ranges == null) return
    val restoredCaret = pendingReferenceRepairCaretBase
    var repairedCaret = restoredCaret
    isRepairingReferenceEdit = true
    try {
        // Deleting from the highest start down keeps the lower ranges valid. Only ranges ending at
        // or before the caret move it. Example: caret 12 with (10, 12) and (12, 17) ends at 10.
        ranges.sortedByDescending { it.first }.forEach { (start, end) ->
            val safeStart = start.coerceIn(0, editable.length)
            val safeEnd = end.coerceIn(safeStart, editable.length)
            if (safeEnd > safeStart) {
                editable.delete(safeStart, safeEnd)
                if (safeEnd <= restoredCaret) repairedCaret -= safeEnd - safeStart
            }
        }
    } finally {
        isRepairingReferenceEdit = false
    }
    emitInputTelemetry(
        stage = "reference-guard",
        rangeStart = ranges.first().first,
        rangeEnd = ranges.last().second,
        textLength = editable.length,
    )
    editText.setSelection(repairedCaret.coerceIn(0, editable.length))
}

/**
 * A block with contentStart > start has a prefix region [start, contentStart). A collapsed caret
 * there goes to contentStart, or, when moving backward from a collapsed caret, to block.start - 1.
 * Example: block 5..7, caret 6 from 8 goes to 4, and from 3 it goes to 7.
 */
internal fun PrirebexNoteEditorView.selectionOutsideBlockPrefix(
    start: Int,
    end: Int,
    previousSelection: Pair<Int, Int>,
): Pair<Int, Int>? {
    if (start < 0 || end < start) return null
    if (start == end) {
        val block = currentBlocks.firstOrNull { range ->
            range.contentStart > range.start &&
                start >= range.start &&
                start < range.contentStart
        } ?: return null
        val dismissing = previousSelection.first == previousSelection.second &&
            previousSelection.first > start
        val safe =
            if (dismissing && block.start > 0) block.start - 1
            else block.contentStart
        // Returns null when nothing needs to move.
        return if (safe == start && safe == end) null else safe to safe
    }
    var adjustedStart = start
    var adjustedEnd = end
    // For ranges, a start inside a prefix and an end strictly inside one both go to contentStart.
    // An end exactly at block.start is left alone.
    for (block in currentBlocks) {
        if (block.contentStart <= block.start) continue
        if (adjustedStart >= block.start && adjustedStart < block.contentStart) {
            adjustedStart = block.contentStart
        }
        if (adjustedEnd > block.start && adjustedEnd < block.contentStart) {
            adjustedEnd = block.contentStart
        }
    }
    adjustedEnd = adjustedEnd.coerceAtLeast(adjustedStart)
    return if (adjustedStart == start && adjustedEnd == end) null
    else adjustedStart to adjustedEnd
}

/**
 * Spacer ranges are inclusive at both ends. A collapsed caret leaves backward (previous caret
 * collapsed and after it) to just before the spacer, otherwise to just after it. In
 * "referenceEntry" mode the caret may rest exactly at a spacer's start.
 */
internal fun PrirebexNoteEditorView.selectionOutsideSpacer(
    start: Int,
    end: Int,
    previousSelection: Pair<Int, Int>,
): Pair<Int, Int>? {
    val text = editText.text?.toString() ?: currentText
    if (start < 0 || end < start || end > text.length) return null

    // Caret just before the spacer, and just past its trailing line break when there is one.
    fun safeOffsets(range: SpacerRange): Pair<Int, Int> {
        val spacerStart = range.start.coerceIn(0, text.length)
        val spacerEnd = range.end.coerceIn(spacerStart, text.length)
        val beforeSpacer = (spacerStart - 1).coerceAtLeast(0)
        val afterSpacer = if (
            spacerEnd < text.length && text[spacerEnd] == '\n'
        ) {
            (spacerEnd + 1).coerceAtMost(text.length)
        } else {
            // With no line break after the spacer, both directions land before it.
            beforeSpacer
        }
        return beforeSpacer to afterSpacer
    }

    if (start == end) {
        val hit = currentSpacers.firstOrNull { range ->
            !(currentInputMode == "referenceEntry" && start == range.start) &&
                start in range.start..range.end
        } ?: return null
        val (before, after) = safeOffsets(hit)
        val movingBackward =
            previousSelection.first == previousSelection.second &&
                previousSelection.first > start
        val safe = if (movingBackward) before else after
        return if (safe == start && safe == end) null else safe to safe
    }
    // A range start inside a spacer goes to its before offset, and a range end goes to its after
    // offset.
    var adjustedStart = start
    var adjustedEnd = end
    currentSpacers.forEach { range ->
        val (before, after) = safeOffsets(range)
        if (adjustedStart in range.start..range.end) adjustedStart = before
        if (adjustedEnd in range.start..range.end) adjustedEnd = after
    }
    adjustedEnd = adjustedEnd.coerceAtLeast(adjustedStart)
    return if (adjustedStart == start && adjustedEnd == end) null
    else adjustedStart to adjustedEnd
}

/**
 * Applies only the block prefix snap before input. lastSelectionForSnapDirection is updated, so
 * the next snap judges direction from here. isSnappingSelection stays set while setSelection runs.
 */
internal fun PrirebexNoteEditorView.snapSelectionOutsideBlockPrefixForInput() {
    val adjusted = selectionOutsideBlockPrefix(
        currentSelectionStart(),
        currentSelectionEnd(),
        lastSelectionForSnapDirection,
    ) ?: return
    isSnappingSelection = true
    try {
        val length = editText.text?.length ?: 0
        val start = adjusted.first.coerceIn(0, length)
        val end = adjusted.second.coerceIn(start, length)
        editText.setSelection(start, end)
        lastSelectionForSnapDirection = start to end
        emitInputTelemetry(
            stage = "block-prefix-input-guard",
            requestedSelectionStart = start,
            requestedSelectionEnd = end,
        )
    } finally {
        isSnappingSelection = false
    }
}

/**
 * The pipeline runs block prefix, then spacer on that result, then references, all judged against
 * the same previousSelection. It returns null only when the final selection equals the input.
 */
internal fun PrirebexNoteEditorView.snappedSelection(
    start: Int,
    end: Int,
    previousSelection: Pair<Int, Int>,
): Pair<Int, Int>? {
    if (start < 0 || end < start) return null
    val editable = editText.text ?: return null
    var adjustedStart = start
    var adjustedEnd = end
    selectionOutsideBlockPrefix(start, end, previousSelection)?.let { (blockStart, blockEnd) ->
        adjustedStart = blockStart
        adjustedEnd = blockEnd
    }
    selectionOutsideSpacer(adjustedStart, adjustedEnd, previousSelection)?.let { (spacerStart, spacerEnd) ->
        adjustedStart = spacerStart
        adjustedEnd = spacerEnd
    }
    val spans = editable.getSpans(0, editable.length, ReferenceSpan::class.java)
    if (spans.isEmpty()) return if (adjustedStart == start && adjustedEnd == end) null else adjustedStart to adjustedEnd

    if (adjustedStart == adjustedEnd) {
        // Only the first reference that strictly contains the caret is used. A caret at a
        // reference edge is left where it is.
        val span = spans.firstOrNull { adjustedStart > editable.getSpanStart(it) && adjustedStart < editable.getSpanEnd(it) }
            ?: return if (adjustedStart == start && adjustedEnd == end) null else adjustedStart to adjustedEnd
        val spanStart = editable.getSpanStart(span)
        val spanEnd = editable.getSpanEnd(span)
        val previous = previousSelection.first
        // A one-step caret move keeps its direction; otherwise snap to the nearer edge.
        val snapToEnd =
            if (previousSelection.first == previousSelection.second && abs(adjustedStart - previous) == 1) {
                adjustedStart > previous
            } else {
                (adjustedStart - spanStart) > (spanEnd - adjustedStart)
            }
        val snapPoint = if (snapToEnd) spanEnd else spanStart
        return if (snapPoint == start && snapPoint == end) null else snapPoint to snapPoint
    }
    // Range selections grow outward to cover every reference they cut into.
    spans.forEach { span ->
        val spanStart = editable.getSpanStart(span)
        val spanEnd = editable.getSpanEnd(span)
        if (adjustedStart > spanStart && adjustedStart < spanEnd) adjustedStart = spanStart
        if (adjustedEnd > spanStart && adjustedEnd < spanEnd) adjustedEnd = spanEnd
    }
    return if (adjustedStart == start && adjustedEnd == end) null else adjustedStart to adjustedEnd
}

internal fun PrirebexNoteEditorView.emitInputTelemetry(
    stage: String,
    rangeStart: Int? = null,
    rangeEnd: Int? = null,
    replacementText: String? = null,
    insertedText: String? = null,
    beforeCount: Int? = null,
    count: Int? = null,
    afterCount: Int? = null,
    requestedSelectionStart: Int? = null,
    requestedSelectionEnd: Int? = null,
    textLength: Int? = null,
) {
    // While disabled, inputTelemetrySequence does not advance, so the sequence numbers count only
    // emitted events.
    if (!debugTelemetryEnabled) return
    inputTelemetrySequence += 1
    val payload = mutableMapOf<String, Any?>(
        "seq" to inputTelemetrySequence,
        "platform" to "android",
        "stage" to stage,
        "textLength" to (textLength ?: currentText.length),
        "selectionStart" to currentSelectionStart(),
        "selectionEnd" to currentSelectionEnd(),
        "hasComposingText" to hasComposingText(editText.text),
    )
    // Ranges are clamped so that start >= 0 and end >= start (or >= 0 when start is absent).
    if (rangeStart != null) payload["rangeStart"] = rangeStart.coerceAtLeast(0)
    if (rangeEnd != null) payload["rangeEnd"] = rangeEnd.coerceAtLeast(rangeStart ?: 0)
    if (replacementText != null) payload["replacementText"] = replacementText
    if (insertedText != null) payload["insertedText"] = insertedText
    if (beforeCount != null) payload["beforeCount"] = beforeCount
    if (count != null) payload["count"] = count
    if (afterCount != null) payload["afterCount"] = afterCount
    if (requestedSelectionStart != null) payload["requestedSelectionStart"] = requestedSelectionStart.coerceAtLeast(0)
    if (requestedSelectionEnd != null) payload["requestedSelectionEnd"] = requestedSelectionEnd.coerceAtLeast(requestedSelectionStart ?: 0)
    onInputTelemetry(payload)
}
