/*
 * Returns the reflected KType for PrirebexNoteEditorView on each invocation.
 */
package expo.modules.faithionarynoteeditor

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ViewType18 : Function0<KType> {
  override fun invoke(): KType = typeOf<PrirebexNoteEditorView>()
}
