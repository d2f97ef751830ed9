// Stand-in for Expo's view definition builder (see expo.modules.kotlin.AppContext).
package expo.modules.kotlin.views

import android.view.View
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Gathers event names, typed prop setters, functions and an after-props callback in insertion
 * order; build() wraps them into a ViewDefinition.
 */
@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View>(private val viewClass: Class<T>) {
  private val events = linkedSetOf<String>()
  @PublishedApi internal val props = linkedMapOf<String, ViewDefinition.PropSetter>()
  private val functions = linkedMapOf<String, ViewDefinition.ViewFunction>()
  private var onViewDidUpdateProps: ((View) -> Unit)? = null

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  inline fun <reified P> Prop(name: String, noinline setter: (T, P) -> Unit) {
    props[name] = ViewDefinition.PropSetter(typeOf<P>()) { view, value -> setter(view as T, value as P) }
  }

  fun OnViewDidUpdateProps(body: (T) -> Unit) {
    onViewDidUpdateProps = { view -> body(view as T) }
  }

  // argTypes start with the view's own type; body gets the view followed by the arguments.
  fun AsyncFunction(name: String, vararg argTypes: () -> KType, body: (Array<Any?>) -> Any?) {
    functions[name] = ViewDefinition.ViewFunction(argTypes.toList(), body)
  }

  fun build() = ViewDefinition(viewClass, events, props, functions, onViewDidUpdateProps)
}
