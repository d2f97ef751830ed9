/*
 * Extends an edit text so that keyboard input passes through optional callbacks before normal
 * editing. Commit, key, composing and delete calls first ask inputTransactionGuarded and are
 * swallowed when it returns true, and commits and composing also run generatedPrefixInputGuard
 * first. Line breaks and Enter go to submitListener. A one-character backspace first tries to
 * delete a remembered selection, then semanticBackspaceListener. Selection changes record the last
 * non-empty range and are forwarded to selectionChangedListener, and a touch down clears that
 * record.
 */
package expo.modules.faithionarynoteeditor

import android.content.Context
import android.text.Selection
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper

import androidx.appcompat.widget.AppCompatEditText

internal class PrirebexNoteEditorInput(context: Context) : AppCompatEditText(context) {
  var submitListener: (() -> Boolean)? = null
  var compositionFinishedListener: (() -> Unit)? = null
  var selectionChangedListener: ((Int, Int) -> Unit)? = null
  var semanticBackspaceListener: (() -> Boolean)? = null
  var generatedPrefixInputGuard: (() -> Unit)? = null
  var inputTransactionGuarded: (() -> Boolean)? = null
  var internalScrollEnabled = false

  /**
   * Reports vertical scrollability only while internalScrollEnabled is set, so with it off the
   * view never claims it can scroll.
   */
  override fun canScrollVertically(direction: Int): Boolean {
    return internalScrollEnabled && super.canScrollVertically(direction)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (event.action == MotionEvent.ACTION_DOWN) {
      // A new touch can move the caret, so the remembered selection is dropped and a later
      // backspace won't delete stale text.
      pendingSelectedBackspaceRange = null
    }

    if (!internalScrollEnabled) {
      // With internal scrolling off, the parent stays free to intercept the gesture and scroll
      // instead.
      parent?.requestDisallowInterceptTouchEvent(false)
    }

    return super.onTouchEvent(event)
  }

  override fun onSelectionChanged(selStart: Int, selEnd: Int) {
    super.onSelectionChanged(selStart, selEnd)
    // Records only non-empty ranges with a non-negative start, and collapsing to a caret keeps the
    // earlier one: selecting 3..7 then collapsing to 7 leaves (3, 7) pending.
    if (selStart in 0..<selEnd) {
      pendingSelectedBackspaceRange = selStart to selEnd
    }
    selectionChangedListener?.invoke(selStart, selEnd)
  }

  override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
    val inputConnection = super.onCreateInputConnection(outAttrs) ?: return null

    return object : InputConnectionWrapper(inputConnection, false) {
      override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
        // Returning true reports success to the keyboard while the text is dropped.
        if (inputTransactionGuarded?.invoke() == true) {
          return true
        }
        generatedPrefixInputGuard?.invoke()

        val committedText = text?.toString().orEmpty()
        // submitListener runs only when the text has a line break; if it returns true, the text is
        // committed without breaks, so "ab\n" commits "ab" and a lone "\n" commits nothing.
        if ((committedText.contains('\n') || committedText.contains('\r')) &&
          submitListener?.invoke() == true
        ) {
          val sanitizedText = committedText.replace("\r", "").replace("\n", "")
          if (sanitizedText.isNotEmpty()) {
            super.commitText(sanitizedText, newCursorPosition)
          }
          return true
        }

        return super.commitText(text, newCursorPosition)
      }

      override fun sendKeyEvent(event: KeyEvent): Boolean {
        if (inputTransactionGuarded?.invoke() == true) {
          return true
        }

        // Only the key-down of Enter is offered to submitListener; the key-up and all other keys
        // pass through.
        if (event.keyCode == KeyEvent.KEYCODE_ENTER &&
          event.action == KeyEvent.ACTION_DOWN &&
          submitListener?.invoke() == true
        ) {
          return true
        }

        return super.sendKeyEvent(event)
      }

      override fun finishComposingText(): Boolean {
        val result = super.finishComposingText()
        // Posted so the listener runs after the current input call has returned rather than inside
        // it.
        post { compositionFinishedListener?.invoke() }
        return result
      }

      override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean {
        if (inputTransactionGuarded?.invoke() == true) {
          return true
        }
        generatedPrefixInputGuard?.invoke()
        return super.setComposingText(text, newCursorPosition)
      }

      override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
        if (inputTransactionGuarded?.invoke() == true) {
          return true
        }
        // A one-character backspace first deletes a selected or remembered range, then lets the
        // semantic handler claim it, and otherwise falls back to the default delete.
        if (beforeLength == 1 && afterLength == 0 && consumeSelectedTextBackspace()) {
          return true
        }
        if (beforeLength == 1 && afterLength == 0 && semanticBackspaceListener?.invoke() == true) {
          return true
        }
        return super.deleteSurroundingText(beforeLength, afterLength)
      }

      override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean {
        if (inputTransactionGuarded?.invoke() == true) {
          return true
        }
        // Same order as deleteSurroundingText, applied to deletes counted in code points.
        if (beforeLength == 1 && afterLength == 0 && consumeSelectedTextBackspace()) {
          return true
        }
        if (beforeLength == 1 && afterLength == 0 && semanticBackspaceListener?.invoke() == true) {
          return true
        }
        return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength)
      }
    }
  }

  // Last non-empty selection, kept so a backspace can still delete it after the selection collapsed.
  private var pendingSelectedBackspaceRange: Pair<Int, Int>? = null

  /**
   * Uses the live selection if it is non-empty, otherwise the recorded one, so a caret at 7 with
   * (3, 7) pending deletes 3..7. Returns false when neither range exists.
   */
  fun consumeSelectedTextBackspace(): Boolean {
    val editable = text ?: return false
    val selectionStart = Selection.getSelectionStart(editable)
    val selectionEnd = Selection.getSelectionEnd(editable)
    val start = when {
      selectionStart in 0..<selectionEnd -> selectionStart
      pendingSelectedBackspaceRange != null -> pendingSelectedBackspaceRange?.first
      else -> null
    } ?: return false
    val end = when {
      selectionStart in 0..<selectionEnd -> selectionEnd
      pendingSelectedBackspaceRange != null -> pendingSelectedBackspaceRange?.second
      else -> null
    } ?: return false

    // Rejects a negative start or a start not before end, leaving the pending range in place.
    if (start !in 0..<end) {
      return false
    }

    // Cleared so a recorded range is deleted at most once.
    pendingSelectedBackspaceRange = null
    editable.delete(start, end)
    return true
  }

  /**
   * Drops the remembered range so the next backspace gets no selection deletion from it.
   */
  fun clearPendingSelectedBackspace() {
    pendingSelectedBackspaceRange = null
  }
}
