/*
 * Returns the reflected KType of a nullable String-keyed map with nullable values.
 */
package expo.modules.faithionarynoteeditor

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MapType16 : Function0<KType> {
  override fun invoke(): KType = typeOf<Map<String, Any?>?>()
}
