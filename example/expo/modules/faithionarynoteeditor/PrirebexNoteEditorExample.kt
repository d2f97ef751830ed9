/*
 * Runs the editor once in a Robolectric Activity the way a host would and prints everything it
 * sends. The AppContext callback prints each event name with its payload. The view is made the
 * window's content, and props open a shadow-mode session for example-note. After the looper idles,
 * a selection, an IME commit and a snapshot request run, and the records journalled for
 * example-note are printed last.
 */
package expo.modules.faithionarynoteeditor

import android.app.Activity
import android.view.ViewGroup
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The host's part, played under Robolectric: loads the module, creates the editor in an Activity's
 * window, sets props, calls functions and prints every event the view sends.
 * Run it with: mvn -B test -Dtest=PrirebexNoteEditorExample
 */
@RunWith(RobolectricTestRunner::class)
class PrirebexNoteEditorExample {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val host = AppContext { _, name, payload -> println("event $name $payload") }
    val module = host.loadModule(PrirebexNoteEditorModule::class.java)
    val view = host.createView(module, activity)
    activity.setContentView(
      view,
      ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    )

    // Offsets are UTF-16: the heading block covers "# Title\n" (0 to 8) with content from 2, the
    // bold mark covers "Hello" (8 to 13) and the reference covers "@ref" (14 to 18).
    host.updateProps(view, mapOf(
      "protocolMode" to "shadow",
      "sessionId" to "example-session",
      "documentIdentity" to "example-note",
      "text" to "# Title\nHello @ref world",
      "blocks" to listOf(mapOf("id" to "b1", "start" to 0.0, "end" to 8.0, "contentStart" to 2.0, "type" to "heading1")),
      "marks" to listOf(mapOf("start" to 8.0, "end" to 13.0, "type" to "bold")),
      "references" to listOf(mapOf("id" to "r1", "start" to 14.0, "end" to 18.0, "reference" to "@ref"))
    ))
    ShadowLooper.idleMainLooper()

    // Caret at 13, just after "Hello", so the "!" committed through the InputConnection lands
    // there.
    host.callFunction(view, "setSelection", 13.0, 13.0, mapOf("sessionId" to "example-session", "commandId" to "c1"))
    (view as PrirebexNoteEditorView).editText.onCreateInputConnection(android.view.inputmethod.EditorInfo())
      ?.commitText("!", 1)
    host.callFunction(view, "requestSnapshot", mapOf("sessionId" to "example-session", "commandId" to "c2"))
    ShadowLooper.idleMainLooper()
    println("durable snapshots ${host.callFunction(view, "readDurableSnapshots", "example-note")}")
  }
}
