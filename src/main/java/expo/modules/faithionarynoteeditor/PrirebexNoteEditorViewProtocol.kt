/*
 * Handles editor commands that arrive as maps carrying a session id, a command id and optionally a
 * base document revision, and reports each outcome back through onCommandAck. Every handler first
 * checks the session, may then reject or supersede the command, applies it, and acks with the
 * document revision, a buffer hash and the current selection. Focus and blur share
 * keyboardFocusRequestGeneration, so a newer request stops an older keyboard retry loop.
 * setSelection and replaceSnapshot share the pending selection fields and the revision counters. A
 * debug-only routine drives an input connection through one composition to check that presentation
 * work is deferred until the text is committed.
 */
package expo.modules.faithionarynoteeditor

import android.content.Context
import android.content.pm.ApplicationInfo
import android.text.SpannableStringBuilder
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.util.Locale

// 32-bit FNV-1a hash over the UTF-16 code units of the text.
fun PrirebexNoteEditorView.bufferHash(text: String): String {
    // Starting value of the hash, so an empty text returns "811c9dc5".
    var hash = 0x811c9dc5.toInt()

    for (character in text) {
        hash = hash xor character.code
        // Int multiplication wraps modulo 2^32, which gives the 32-bit arithmetic without any
        // masking.
        hash *= 0x01000193
    }

    // A negative Int is printed as its two's-complement bits, so the result is always eight
    // lowercase hex digits.
    return String.format(Locale.US, "%08x", hash)
}

/**
 * Returns null when the command or the key is missing, and otherwise any value's toString.
 */
fun PrirebexNoteEditorView.commandString(
    command: Map<String, Any?>?,
    key: String
) =
    command?.get(key)?.toString()

/**
 * Only Number values count, so a string such as "3" gives null, and 3.9 is truncated to 3.
 */
fun PrirebexNoteEditorView.commandInt(command: Map<String, Any?>?, key: String) =
    (command?.get(key) as? Number)?.toInt()

/**
 * A null command counts as a match, so calls without a command map are never rejected for their
 * session.
 */
fun PrirebexNoteEditorView.commandMatchesSession(command: Map<String, Any?>?) =
    command == null || commandString(command, "sessionId") == currentSessionId

fun PrirebexNoteEditorView.emitCommandAck(
    command: Map<String, Any?>?,
    kind: String,
    status: String,
    reason: String? = null
) {
    // With no commandId, including a null command, no ack is sent at all.
    val commandId = commandString(command, "commandId") ?: return

    onCommandAck(
        buildMap {
            put("sessionId", commandString(command, "sessionId") ?: currentSessionId)
            put("commandId", commandId)
            put("kind", kind)
            put("status", status)
            put("documentRevision", nativeDocumentRevision)
            // Hashes the live editable text, falling back to currentText when the view has none.
            put("bufferHash", bufferHash(editText.text?.toString() ?: currentText))
            put(
                "selection",
                mapOf(
                    "startUtf16" to currentSelectionStart(),
                    "endUtf16" to currentSelectionEnd()
                )
            )
            reason?.let { put("reason", it) }
        }
    )
}

fun PrirebexNoteEditorView.focus(command: Map<String, Any?>?) {
    if (!commandMatchesSession(command)) {
        emitCommandAck(command, "focus", "rejected", "session-mismatch")
        return
    }

    // The new generation makes any retry loop posted by an earlier focus or blur stop at its next
    // run.
    keyboardFocusRequestGeneration += 1
    val requestGeneration = keyboardFocusRequestGeneration
    val focused = editText.requestFocus()

    if (!focused) {
        emitCommandAck(command, "focus", "rejected", "focus-request-rejected")
        return
    }

    // Attempt 0 is posted with no delay.
    showKeyboardWhenWindowIsReady(requestGeneration, 0)
    emitCommandAck(command, "focus", "applied")
}

fun PrirebexNoteEditorView.blur(command: Map<String, Any?>?) {
    if (!commandMatchesSession(command)) {
        emitCommandAck(command, "blur", "rejected", "session-mismatch")
        return
    }

    // Bumping the generation here keeps a pending show-keyboard retry from reopening the keyboard
    // after blur.
    keyboardFocusRequestGeneration += 1
    val inputMethodManager =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

    inputMethodManager?.hideSoftInputFromWindow(editText.windowToken, 0)
    editText.clearFocus()
    emitCommandAck(command, "blur", "applied")
}

// Retries showing the soft keyboard until the IME is visible, focus changes or attempts run out.
fun PrirebexNoteEditorView.showKeyboardWhenWindowIsReady(requestGeneration: Int, attempt: Int) {
    // Runs attempts 0 through 30 and then stops, so at most 31 runs: the first at once, then one
    // every 90 ms, about 2.7 s in all.
    editText.postDelayed(
        {
            if (
                requestGeneration == keyboardFocusRequestGeneration &&
                editText.isFocused &&
                editText.isAttachedToWindow
            ) {
                val rootWindowInsets = ViewCompat.getRootWindowInsets(editText)

                // The keyboard is already showing, so the loop ends here.
                if (rootWindowInsets?.isVisible(WindowInsetsCompat.Type.ime()) == true) {
                    return@postDelayed
                }

                // The show request is skipped while the window lacks focus, but the loop still
                // schedules the next attempt.
                if (editText.hasWindowFocus()) {
                    val inputMethodManager =
                        context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

                    inputMethodManager?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
                }

                if (attempt < 30) {
                    showKeyboardWhenWindowIsReady(requestGeneration, attempt + 1)
                }
            }
        },
        if (attempt == 0) 0L else 90L
    )
}

fun PrirebexNoteEditorView.setSelection(
    start: Int,
    end: Int,
    command: Map<String, Any?>?
) {
    if (!commandMatchesSession(command)) {
        emitCommandAck(command, "setSelection", "rejected", "session-mismatch")
        return
    }

    // An active composition supersedes the selection change, whereas replaceSnapshot rejects in
    // the same case.
    if (hasComposingText(editText.text)) {
        emitCommandAck(command, "setSelection", "superseded", "composition-active")
        return
    }

    val baseDocumentRevision = commandInt(command, "baseDocumentRevision")

    // The revision check runs only when the command carries one, so a command without it is never
    // treated as stale.
    if (baseDocumentRevision != null && baseDocumentRevision != nativeDocumentRevision) {
        emitCommandAck(command, "setSelection", "superseded", "stale-document-revision")
        return
    }

    // The intent id is recorded before the bounds check and cleared again if that check fails.
    pendingSelectionIntentId = commandInt(command, "selectionIntentId")
    pendingNativeEditSelectionAllowance = null

    // Clamps the range, for example start -3, end -5 becomes 0..0, and start 4, end 2 becomes
    // 4..4.
    val requestedStart = start.coerceAtLeast(0)
    val requestedEnd = end.coerceAtLeast(requestedStart)
    val textLength = editText.text?.length ?: currentText.length

    // Only the end needs checking, because start is already at most end.
    if (requestedEnd > textLength) {
        pendingSelectionIntentId = null
        emitCommandAck(command, "setSelection", "superseded", "selection-out-of-bounds")
        return
    }

    // Clearing any stored override keeps it from replacing this explicit selection.
    pendingSelectionOverride = null

    val safeSelection = unicodeSafeSelection(
        text = currentText,
        start = requestedStart,
        end = requestedEnd
    )
    // A null result from selectionOutsideSpacer keeps the unicodeSafeSelection range unchanged.
    val snappedSelection = selectionOutsideSpacer(
        safeSelection.first,
        safeSelection.second,
        lastSelectionForSnapDirection
    )
        ?: safeSelection

    editText.setSelection(
        snappedSelection.first,
        snappedSelection.second
    )
    // Telemetry reports the raw requested positions, not the adjusted ones.
    emitInputTelemetry(
        stage = "set-selection",
        requestedSelectionStart = start,
        requestedSelectionEnd = end
    )
    emitCaretRectChangeIfNeeded()
    emitCommandAck(command, "setSelection", "applied")
}

fun PrirebexNoteEditorView.replaceSnapshot(
    text: String,
    start: Int,
    end: Int,
    command: Map<String, Any?>?
) {
    if (!commandMatchesSession(command)) {
        emitCommandAck(command, "replaceSnapshot", "rejected", "session-mismatch")
        return
    }

    if (hasComposingText(editText.text)) {
        emitCommandAck(command, "replaceSnapshot", "rejected", "composition-active")
        return
    }

    // When the command carries a revision, both the current and the native revision take its
    // value.
    commandInt(command, "baseDocumentRevision")?.let { baseRevision ->
        currentDocumentRevision = baseRevision
        nativeDocumentRevision = baseRevision
    }
    pendingNativeEditSelectionAllowance = null
    currentText = text
    // The clamping matches setSelection, but with no length check; the range is stored as an
    // override rather than applied directly.
    pendingSelectionOverride = unicodeSafeSelection(
        text = text,
        start = start.coerceAtLeast(0),
        end = end.coerceAtLeast(start.coerceAtLeast(0))
    )
    // Both dirty flags and the override are set before applyPresentation runs.
    presentationDirty = true
    textBufferDirty = true
    applyPresentation()
    emitInputTelemetry(
        stage = "replace-snapshot",
        textLength = text.length,
        requestedSelectionStart = start,
        requestedSelectionEnd = end
    )
    // Records the text as it stands after presentation, falling back to the snapshot text.
    lastConfirmedNativeText = editText.text?.toString() ?: text
    emitCommandAck(command, "replaceSnapshot", "applied")
}

fun PrirebexNoteEditorView.requestSnapshot(command: Map<String, Any?>?) {
    if (!commandMatchesSession(command)) {
        emitCommandAck(command, "requestSnapshot", "rejected", "session-mismatch")
        return
    }

    // The ack goes out before the snapshot, and without a commandId neither the ack nor the
    // snapshot is sent.
    emitCommandAck(command, "requestSnapshot", "applied")
    val requestCommandId = commandString(command, "commandId") ?: return
    val text = editText.text?.toString() ?: currentText

    onSnapshot(
        mapOf(
            "sessionId" to currentSessionId,
            "requestCommandId" to requestCommandId,
            "nativeEventSeq" to nativeEventSequence,
            "baseDocumentRevision" to nativeDocumentRevision,
            "text" to text,
            "selection" to mapOf(
                "startUtf16" to currentSelectionStart(),
                "endUtf16" to currentSelectionEnd()
            ),
            "compositionPhase" to if (hasComposingText(editText.text)) {
                "updated"
            } else {
                "committed"
            },
            "bufferHash" to bufferHash(text)
        )
    )
}

fun PrirebexNoteEditorView.runDebugCompositionContract(): Map<String, Any?> {
    // Infix and binds tighter than !=, so this reads as (flags and FLAG_DEBUGGABLE) != 0.
    val isDebuggable = context.applicationInfo.flags and
        ApplicationInfo.FLAG_DEBUGGABLE != 0

    // Non-debuggable builds report supported false and every check false without touching the
    // editor.
    if (!isDebuggable) {
        return mapOf(
            "supported" to false,
            "passed" to false,
            "inputConnectionCreated" to false,
            "compositionStarted" to false,
            "compositionFinished" to false,
            "deferredTextPreserved" to false,
            "deferredSelectionPreserved" to false,
            "bufferReplacementAvoided" to false,
            "presentationFlushed" to false,
            "textAfter" to (editText.text?.toString() ?: currentText),
            "selectionStartAfter" to currentSelectionStart(),
            "selectionEndAfter" to currentSelectionEnd()
        )
    }

    editText.requestFocus()
    // Installs an editable built from currentText when the view has none.
    val editable = editText.text ?: SpannableStringBuilder(currentText).also { text ->
        editText.text = text
    }
    // The caret goes to the end so that the composing text is appended.
    editText.setSelection(editable.length)

    // A null connection still reports supported true, but with passed false.
    val connection = editText.onCreateInputConnection(EditorInfo()) ?: return mapOf(
        "supported" to true,
        "passed" to false,
        "inputConnectionCreated" to false,
        "compositionStarted" to false,
        "compositionFinished" to false,
        "deferredTextPreserved" to false,
        "deferredSelectionPreserved" to false,
        "bufferReplacementAvoided" to false,
        "presentationFlushed" to false,
        "textAfter" to (editText.text?.toString() ?: currentText),
        "selectionStartAfter" to currentSelectionStart(),
        "selectionEndAfter" to currentSelectionEnd()
    )

    // A cursor position of 1 places the caret after the composed text.
    connection.setComposingText("かな", 1)

    val textBeforeFinish = editText.text?.toString().orEmpty()
    val selectionBeforeFinish = currentSelectionStart() to currentSelectionEnd()
    val composingStarted = hasComposingText(editText.text)
    val replacementCountBeforeFinish = bufferReplacementCount

    // Marks the first character bold while the composition is active; minOf keeps the end at 0 for
    // empty text.
    setMarks(listOf(
        mapOf(
            "start" to 0,
            "end" to minOf(1, textBeforeFinish.length),
            "type" to "bold"
        )
    ))
    applyPresentationIfNeeded()

    // The text, the selection and bufferReplacementCount must all be unchanged at this point for
    // presentation to count as deferred during composition.
    val textBeforeMarkPresentationFlush = editText.text?.toString().orEmpty()
    val deferredTextPreserved = textBeforeMarkPresentationFlush == textBeforeFinish
    val deferredSelectionPreserved =
        currentSelectionStart() == selectionBeforeFinish.first &&
            currentSelectionEnd() == selectionBeforeFinish.second
    val bufferReplacementAvoided =
        bufferReplacementCount == replacementCountBeforeFinish

    // Committing the composition and then flushing again must leave presentationDirty false.
    connection.finishComposingText()
    applyPresentationIfNeeded()

    val textAfter = editText.text?.toString().orEmpty()
    val selectionStartAfter = currentSelectionStart()
    val selectionEndAfter = currentSelectionEnd()
    val compositionFinished = !hasComposingText(editText.text)
    val presentationFlushed = !presentationDirty
    // Passing also requires the committed text and selection to equal those captured while
    // composing.
    val passed =
        composingStarted &&
            compositionFinished &&
            deferredTextPreserved &&
            deferredSelectionPreserved &&
            bufferReplacementAvoided &&
            presentationFlushed &&
            textAfter == textBeforeFinish &&
            selectionStartAfter == selectionBeforeFinish.first &&
            selectionEndAfter == selectionBeforeFinish.second

    return mapOf(
        "supported" to true,
        "passed" to passed,
        "inputConnectionCreated" to true,
        "compositionStarted" to composingStarted,
        "compositionFinished" to compositionFinished,
        "deferredTextPreserved" to deferredTextPreserved,
        "deferredSelectionPreserved" to deferredSelectionPreserved,
        "bufferReplacementAvoided" to bufferReplacementAvoided,
        "presentationFlushed" to presentationFlushed,
        "textAfter" to textAfter,
        "selectionStartAfter" to selectionStartAfter,
        "selectionEndAfter" to selectionEndAfter
    )
}
