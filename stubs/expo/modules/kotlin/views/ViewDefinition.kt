// Stand-in for Expo's view definition (see expo.modules.kotlin.AppContext): what a module
// registered for its view.
package expo.modules.kotlin.views

import android.view.View
import kotlin.reflect.KType

class ViewDefinition(
  val viewClass: Class<out View>,
  val events: Set<String>,
  val props: Map<String, PropSetter>,
  val functions: Map<String, ViewFunction>,
  val onViewDidUpdateProps: ((View) -> Unit)?,
) {
  class PropSetter(val type: KType, val setter: (View, Any?) -> Unit)

  class ViewFunction(val argTypes: List<() -> KType>, val body: (Array<Any?>) -> Any?)
}
