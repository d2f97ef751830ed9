// Stand-in for Expo's Module (see expo.modules.kotlin.AppContext): the class Expo instantiates.
package expo.modules.kotlin.modules

abstract class Module {
  abstract fun definition(): ModuleDefinitionData

  @Suppress("FunctionName")
  fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
}
