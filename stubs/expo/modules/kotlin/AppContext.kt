// Stand-in for Expo's modules core, which needs React Native's JavaScript runtime on a device and
// can't run here. It plays the host: it loads a module class as Expo does, keeps its definition,
// creates the views from it, applies props by name, calls view functions by name and hands on the
// events that the definition declared.
package expo.modules.kotlin

import android.content.Context
import android.view.View
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.views.ViewDefinition
import java.util.WeakHashMap
import kotlin.reflect.KType

class AppContext(
  private val eventListener: (view: View, name: String, payload: Map<String, Any?>) -> Unit,
) {
  private val viewDefinitions = WeakHashMap<View, ViewDefinition>()

  fun loadModule(moduleClass: Class<out Module>): ModuleDefinitionData {
    return moduleClass.getDeclaredConstructor().newInstance().definition()
  }

  fun createView(module: ModuleDefinitionData, context: Context): View {
    val definition = module.view ?: throw IllegalArgumentException("${module.name} defines no view")
    val view = definition.viewClass
      .getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, this)
    viewDefinitions[view] = definition
    return view
  }

  fun updateProps(view: View, props: Map<String, Any?>) {
    val definition = definitionOf(view)
    props.forEach { (name, value) ->
      val prop = definition.props[name] ?: throw IllegalArgumentException("Unknown prop $name")
      prop.setter(view, convert(value, prop.type, name))
    }
    definition.onViewDidUpdateProps?.invoke(view)
  }

  fun callFunction(view: View, name: String, vararg args: Any?): Any? {
    val function = definitionOf(view).functions[name]
      ?: throw IllegalArgumentException("Unknown function $name")
    // The first declared type is the view itself; the caller passes the rest.
    val argTypes = function.argTypes.drop(1)
    if (argTypes.size != args.size) {
      throw IllegalArgumentException("$name takes ${argTypes.size} arguments, got ${args.size}")
    }
    val converted = args.mapIndexed { index, arg -> convert(arg, argTypes[index](), "$name[$index]") }
    // The body runs at once on the calling thread and its result is returned directly; Expo runs
    // an AsyncFunction asynchronously and settles a JavaScript promise with the result.
    return function.body((listOf<Any?>(view) + converted).toTypedArray())
  }

  internal fun dispatchEvent(view: View, name: String, payload: Map<String, Any?>) {
    if (name in definitionOf(view).events) eventListener(view, name, payload)
  }

  private fun definitionOf(view: View) =
    viewDefinitions[view] ?: throw IllegalStateException("The view was not created by this host")

  // JavaScript hands numbers over as doubles; a colour may be an unsigned 32-bit one.
  private fun convert(value: Any?, type: KType, name: String): Any? = when {
    value == null && !type.isMarkedNullable -> throw IllegalArgumentException("$name can't be null")
    value is Number && type.classifier == Int::class -> value.toLong().toInt()
    value is Number && type.classifier == Double::class -> value.toDouble()
    value is Number && type.classifier == Float::class -> value.toFloat()
    else -> value
  }
}
