/*
 * Returns the reflected KType for non-null String on each invocation.
 */
package expo.modules.faithionarynoteeditor

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringType22 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
