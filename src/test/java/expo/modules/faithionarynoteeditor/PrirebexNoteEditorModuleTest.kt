/*
 * Tests that EditorHarness reaches the note editor view only through the module's definition, with
 * props and functions going in and events coming back. They also check that the definition's
 * events, props and functions match what reflection finds on the view class, so a member added on
 * one side alone fails.
 */
package expo.modules.faithionarynoteeditor

import java.lang.reflect.Modifier
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrirebexNoteEditorModuleTest {
  @Test
  fun `a prop and a function reach the view through the definition and an event comes back`() {
    val editor = EditorHarness(mapOf("text" to "hello", "sessionId" to "s1"))
    assertEquals("hello", editor.text)

    editor.call("requestSnapshot", mapOf("sessionId" to "s1", "commandId" to "c1"))

    // The snapshot comes back as exactly one onSnapshot event carrying the current text.
    assertEquals("hello", editor.events("onSnapshot").single()["text"])
  }

  @Test
  fun `the definition registers every event, prop setter and host function of the view`() {
    val definition = EditorHarness().module.view!!
    assertEquals("PrirebexNoteEditor", EditorHarness().module.name)
    val viewClass = PrirebexNoteEditorView::class.java
    // Kotlin keeps each property declared with by in a field ending in $delegate, so every
    // delegated property of the view counts here as an event.
    val events = viewClass.declaredFields.map { it.name }.filter { it.endsWith("\$delegate") }
      .map { it.removeSuffix("\$delegate") }.toSet()
    assertEquals(18, events.size)
    assertEquals(events, definition.events)
    val setters = viewClass.declaredMethods
      .filter { Modifier.isPublic(it.modifiers) && it.name.startsWith("set") && '$' !in it.name && it.parameterCount == 1 }
      .map { it.name.removePrefix("set").replaceFirstChar(Char::lowercase) }.toSet()
    assertEquals(setters, definition.props.keys)
    assertEquals(
      setOf(
        "focus", "blur", "setSelection", "replaceSnapshot", "requestSnapshot", "runDebugCompositionContract",
        "animateSpacerHeight", "readDurableSnapshots", "acknowledgeDurableOperation"
      ),
      definition.functions.keys
    )
  }
}
