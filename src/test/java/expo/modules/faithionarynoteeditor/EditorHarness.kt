/*
 * Recreates the host for tests. An AppContext whose callback appends each event name and payload
 * to events, a real Robolectric Activity, and the module's view set as that Activity's content
 * before the first props are applied. set and call idle the main looper afterwards, so work posted
 * by a prop or function has run before a test asserts. Tests then read the field's text, spans,
 * layout and events directly.
 */
package expo.modules.faithionarynoteeditor

import android.app.Activity
import android.os.SystemClock
import android.text.Spanned
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import expo.modules.kotlin.AppContext
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** Loads the module as the host does and puts its view in an Activity's window. */
internal class EditorHarness(props: Map<String, Any?> = emptyMap()) {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  val host = AppContext { _, name, payload -> events += name to payload }
  val module = host.loadModule(PrirebexNoteEditorModule::class.java)
  val view = host.createView(module, activity) as PrirebexNoteEditorView
  /**
   * A getter, so it always reads the view's current EditText.
   */
  val field get() = view.editText
  /**
   * Lazy, so the connection is created on first use, after the view is in the window and the
   * initial props are set.
   */
  val input: InputConnection by lazy { field.onCreateInputConnection(EditorInfo())!! }

  init {
    activity.setContentView(
      view,
      ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    )
    set(props)
  }

  fun set(props: Map<String, Any?>) {
    host.updateProps(view, props)
    idle()
  }

  fun call(name: String, vararg args: Any?): Any? = host.callFunction(view, name, *args).also { idle() }

  fun idle() = ShadowLooper.idleMainLooper()

  /**
   * Payloads of one event name, in the order they arrived.
   */
  fun events(name: String) = events.filter { it.first == name }.map { it.second }

  val text get() = field.text.toString()

  inline fun <reified T> spans(): List<T> = (field.text as Spanned).let { it.getSpans(0, it.length, T::class.java).toList() }

  /**
   * Each layout line's height in px, bottom minus top.
   */
  fun lineHeights() = field.layout.let { layout -> (0 until layout.lineCount).map { layout.getLineBottom(it) - layout.getLineTop(it) } }

  // A finger down and up at a point of the field, in px.
  fun tap(x: Float, y: Float) {
    val time = SystemClock.uptimeMillis()
    field.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    // Up follows down 40 ms later at the same point, then the looper idles so any posted handling
    // runs.
    field.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, x, y, 0))
    idle()
  }
}
