// Stand-in for Expo's module definition data (see expo.modules.kotlin.AppContext).
package expo.modules.kotlin.modules

import expo.modules.kotlin.views.ViewDefinition

class ModuleDefinitionData(val name: String, val view: ViewDefinition?)
