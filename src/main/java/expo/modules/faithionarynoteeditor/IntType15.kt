/*
 * Returns the reflected KType for non-null Int on each invocation.
 */
package expo.modules.faithionarynoteeditor

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntType15 : Function0<KType> {
  override fun invoke(): KType = typeOf<Int>()
}
