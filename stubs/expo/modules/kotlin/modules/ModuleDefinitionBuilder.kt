// Stand-in for Expo's module definition builder (see expo.modules.kotlin.AppContext).
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.views.ViewDefinition
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name: String? = null
  private var view: ViewDefinition? = null

  fun Name(name: String) {
    this.name = name
  }

  fun <T : View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass.java).apply(block).build()
  }

  /**
   * Without Name this stub throws; Expo uses the module class name.
   */
  fun build() = ModuleDefinitionData(name ?: throw IllegalStateException("The module has no Name"), view)
}
