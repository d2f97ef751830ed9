/*
 * Returns the reflected KType of a non-null String-keyed map with nullable values.
 */
package expo.modules.faithionarynoteeditor

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MapType19 : Function0<KType> {
  override fun invoke(): KType = typeOf<Map<String, Any?>>()
}
